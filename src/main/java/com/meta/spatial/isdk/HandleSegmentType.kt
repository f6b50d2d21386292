/*
 * The segments of a panel's handle frame: four grab edges, four grab corners and four resize
 * corners. The native side reports a hit segment by its ordinal in the "panelSegmentType"
 * decorator, so the order is part of that contract.
 */
package com.meta.spatial.isdk

enum class HandleSegmentType {
  FRONT_FACE_TOP,
  FRONT_FACE_BOTTOM,
  FRONT_FACE_LEFT,
  FRONT_FACE_RIGHT,
  CORNER_TOP_LEFT,
  CORNER_TOP_RIGHT,
  CORNER_BOTTOM_LEFT,
  CORNER_BOTTOM_RIGHT,
  RESIZE_CORNER_TOP_LEFT,
  RESIZE_CORNER_TOP_RIGHT,
  RESIZE_CORNER_BOTTOM_LEFT,
  RESIZE_CORNER_BOTTOM_RIGHT;

  val isGrabEdge: Boolean
    get() = this in grabEdges

  val isGrabCorner: Boolean
    get() = this in grabCorners

  val isResizeCorner: Boolean
    get() = this in resizeCorners

  /** Top and bottom edges run along the panel's x axis. */
  val isHorizontalEdge: Boolean
    get() = this == FRONT_FACE_TOP || this == FRONT_FACE_BOTTOM

  companion object {
    val grabEdges: Set<HandleSegmentType> =
        setOf(FRONT_FACE_TOP, FRONT_FACE_BOTTOM, FRONT_FACE_LEFT, FRONT_FACE_RIGHT)
    val grabCorners: Set<HandleSegmentType> =
        setOf(CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_LEFT, CORNER_BOTTOM_RIGHT)
    val resizeCorners: Set<HandleSegmentType> =
        setOf(
            RESIZE_CORNER_TOP_LEFT,
            RESIZE_CORNER_TOP_RIGHT,
            RESIZE_CORNER_BOTTOM_LEFT,
            RESIZE_CORNER_BOTTOM_RIGHT)
  }
}
