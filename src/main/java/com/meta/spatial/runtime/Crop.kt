/*
 * Holds a rectangle in normalized UV space and checks on construction that 0 <= left <= right <= 1
 * and 0 <= top <= bottom <= 1. It exposes its size and corner UVs, and aspect builds a centered
 * crop that trims the excess side of the content equally.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Vector2

/** Crop defines the UV subregion of a panel's content. */
public class Crop(
    public val left: Float = 0.0f,
    public val top: Float = 0.0f,
    public val right: Float = 1.0f,
    public val bottom: Float = 1.0f,
) {
  init {
    // A failed check throws IllegalArgumentException. Equal edges pass the check, so width or
    // height can be 0.
    require(0.0f <= left && left <= 1.0f && 0.0f <= right && right <= 1.0f && left <= right) {
      "Crop left/right must satisfy 0 <= left <= right <= 1, got left=$left right=$right"
    }
    require(0.0f <= top && top <= 1.0f && 0.0f <= bottom && bottom <= 1.0f && top <= bottom) {
      "Crop top/bottom must satisfy 0 <= top <= bottom <= 1, got top=$top bottom=$bottom"
    }
  }

  /** Width of the crop, in normalized texture UV space. */
  internal val width: Float
    get() = right - left
  /** Height of the crop, in normalized texture UV space. */
  internal val height: Float
    get() = bottom - top

  /** Minimum UV coordinate (left, top) of the crop region. */
  internal fun minUV(): Vector2 = Vector2(left, top)

  /** Maximum UV coordinate (right, bottom) of the crop region. */
  internal fun maxUV(): Vector2 = Vector2(right, bottom)

  public companion object {
    /** The default crop that uses the whole region. */
    @JvmField public val NONE: Crop = Crop()

    /**
     * Returns a centered crop that fits [contentAspect] into [ratio] by insetting the excess side
     * equally, or [NONE] if either value is not positive.
     */
    @JvmStatic
    public fun aspect(ratio: Float, contentAspect: Float = 1.0f): Crop {
      if (ratio <= 0.0f || contentAspect <= 0.0f) {
        return NONE
      }
      return if (ratio >= contentAspect) {
        // For example, ratio 2 and contentAspect 1 give inset (1 - 0.5) / 2 = 0.25, which keeps
        // the middle half vertically.
        val inset = (1.0f - contentAspect / ratio) / 2.0f
        Crop(0.0f, inset, 1.0f, 1.0f - inset)
      } else {
        // For example, ratio 0.5 and contentAspect 1 give an inset of 0.25 on the left and right.
        // The inset always stays in [0, 0.5), so the init checks hold.
        val inset = (1.0f - ratio / contentAspect) / 2.0f
        Crop(inset, 0.0f, 1.0f - inset, 1.0f)
      }
    }
  }
}
