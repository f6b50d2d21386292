/*
 * Defines layer filter bit flags that callers combine with bitwise or into a single Int.
 */
package com.meta.spatial.runtime

/**
 * Bit 2 is not assigned between the super-sampling and sharpening flags. DEFAULT_QUALITY works out
 * to 16 or 1 or 32 = 49, and HIGHEST_QUALITY to 16 or 2 = 18.
 */
object LayerFilters {
  /** Enables the normal super-sampling filter for the layer. */
  val NORMAL_SUPER_SAMPLING: Int = (1 shl 0)
  /** Enables the quality super-sampling filter for the layer. */
  val QUALITY_SUPER_SAMPLING: Int = (1 shl 1)
  /** Enables the normal sharpening filter for the layer. */
  val NORMAL_SHARPENING: Int = (1 shl 3)
  /** Enables the quality sharpening filter for the layer. */
  val QUALITY_SHARPENING: Int = (1 shl 4)
  /** Enables automatic filter selection by the compositor. */
  val AUTO_FILTER: Int = (1 shl 5)
  /**
   * Default for layers not specifying a filter: quality sharpening, normal super-sampling and
   * auto filtering.
   */
  val DEFAULT_QUALITY: Int = (QUALITY_SHARPENING or NORMAL_SUPER_SAMPLING or AUTO_FILTER)
  /** Combines quality sharpening with quality super-sampling. */
  val HIGHEST_QUALITY: Int = (QUALITY_SHARPENING or QUALITY_SUPER_SAMPLING)
}
