/*
 * Builds three shared metal materials, each created once on first access under a lock, so every
 * caller gets the same instance. All take their base color from FlatColorMaterials and pair full
 * metallic with 0.05 roughness for a polished look.
 */
package com.meta.spatial.toolkit

public abstract class MetalMaterials private constructor() {
  public companion object {
    public val GOLD: Material by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          Material().apply {
            baseColor = FlatColorMaterials.GOLD.baseColor
            metallic = 1f
            roughness = 0.05f
          }
        }

    public val SILVER: Material by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          Material().apply {
            baseColor = FlatColorMaterials.SILVER.baseColor
            metallic = 1f
            roughness = 0.05f
          }
        }

    public val STEEL: Material by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          Material().apply {
            baseColor = FlatColorMaterials.STEELBLUE.baseColor
            metallic = 1f
            roughness = 0.05f
          }
        }
  }
}
