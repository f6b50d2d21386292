/*
 * Maps each resize corner state to the matching handle segment type, with NONE giving no segment.
 */
package com.meta.spatial.isdk

/** Extension functions for converting between segment type enums. */

/** Converts a [ResizeCornerState] to its corresponding [HandleSegmentType]. */
internal fun ResizeCornerState.toHandleSegmentType(): HandleSegmentType? {
  return when (this) {
    ResizeCornerState.TOP_LEFT -> HandleSegmentType.RESIZE_CORNER_TOP_LEFT
    ResizeCornerState.TOP_RIGHT -> HandleSegmentType.RESIZE_CORNER_TOP_RIGHT
    ResizeCornerState.BOTTOM_LEFT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT
    ResizeCornerState.BOTTOM_RIGHT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT
    // Callers receive null for NONE and must handle "no corner" themselves.
    ResizeCornerState.NONE -> null
  }
}
