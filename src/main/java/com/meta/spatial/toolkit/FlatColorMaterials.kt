/*
 * Named flat colours (their CSS values) that the preset metal and mineral materials start from.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Color4

enum class FlatColorMaterials(val baseColor: Color4) {
  GOLD(Color4(1f, 215f / 255f, 0f, 1f)),
  SILVER(Color4(192f / 255f, 192f / 255f, 192f / 255f, 1f)),
  STEELBLUE(Color4(70f / 255f, 130f / 255f, 180f / 255f, 1f)),
  DIMGRAY(Color4(105f / 255f, 105f / 255f, 105f / 255f, 1f)),
  GAINSBORO(Color4(220f / 255f, 220f / 255f, 220f / 255f, 1f)),
}
