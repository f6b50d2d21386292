/*
 * An axis-aligned box in the text plane, used to spread cap UVs over all glyphs.
 */
package com.meta.spatial.toolkit

data class Bounds2D(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
  val width: Float
    get() = maxX - minX

  val height: Float
    get() = maxY - minY
}
