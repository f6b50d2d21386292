package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/**
 * Snapshot of panel state captured when a resize begins.
 *
 * @property scale World scale of the panel at resize start.
 * @property panelDimensionsMeters Panel size in meters (width, height) at start.
 * @property panelDimensionsPixels Panel size in pixels at start, if known.
 * @property outset Panel outset at start.
 * @property planeNormal Normal of the panel plane at start.
 * @property startCursorWorldPoint Cursor world position on the panel plane at resize start.
 */
internal data class ResizeStartSnapshot(
  val scale: Vector3,
  val panelDimensionsMeters: Vector2,
  val panelDimensionsPixels: PanelDimensionsPixels?,
  val outset: Vector4,
  val planeNormal: Vector3,
  val startCursorWorldPoint: Vector3,
)
