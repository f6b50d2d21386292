/*
 * Builds two shared rough stone materials, each created once on first access under a lock. Only
 * base color and 0.8 roughness are set, leaving every other property at Material's defaults.
 */
package com.meta.spatial.toolkit

public abstract class MineralMaterials private constructor() {
  public companion object {
    public val GRANITE: Material by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          Material().apply {
            baseColor = FlatColorMaterials.DIMGRAY.baseColor
            roughness = 0.8f
          }
        }

    public val GRAVEL: Material by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
          Material().apply {
            baseColor = FlatColorMaterials.GAINSBORO.baseColor
            roughness = 0.8f
          }
        }
  }
}
