/*
 * Computes a size and a world position for each requested panel handle segment from one
 * PanelConfig. calculateGeometryForSegments first builds a single bounding rectangle from the
 * panel scale, the dimensions, a per-side outset and a local offset. It then handles each segment
 * type by its category. Grab edges become thin strips pushed outward past the rectangle's sides,
 * grab corners sit exactly on its corners, and resize corners are pulled inward from them. The
 * object holds no state, and every helper depends only on its arguments.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType

/**
 * Handle geometry calculation for ISDK panel segments.
 *
 * Handles geometry for ISDK panel handles. Calculates BoundingRect and SegmentGeometry
 * for any set of HandleSegmentTypes.
 */
internal object IsdkPanelHandleGeometry {

  /**
   * Calculate geometry for a set of handle segment types.
   *
   * This is the main entry point for handle geometry calculation.
   *
   * @param segmentTypes Set of segment types to calculate geometry for.
   * @param config Complete panel configuration.
   * @return Map of segment types to their calculated geometry.
   */
  fun calculateGeometryForSegments(
      segmentTypes: Set<HandleSegmentType>,
      config: PanelConfig
  ): Map<HandleSegmentType, SegmentGeometry> {
    // An empty set returns at once, so the bounding rectangle is never computed for it.
    if (segmentTypes.isEmpty()) return emptyMap()

    val boundingRect = calculateBoundingRect(config)
    // Thickness and outset both scale with scaleFactor; for example, scaleFactor (2, 1) gives a
    // thickness of 0.005 by 0.0025 and an outset of 0.04 by 0.02.
    val handleThicknessX = config.scaleFactor.x * 0.0025f
    val handleThicknessY = config.scaleFactor.y * 0.0025f
    val outsetXperPanel = config.scaleFactor.x * 0.02f
    val outsetYperPanel = config.scaleFactor.y * 0.02f

    // associateWith yields one entry per distinct type, and any type outside the three categories
    // maps to a default SegmentGeometry.
    return segmentTypes.associateWith { segmentType ->
      when {
        // The edge offset gets half the thickness, so the strip's centre sits half its width
        // beyond the outset line and its inner border lies exactly on that line.
        segmentType.isGrabEdge ->
            SegmentGeometry(
                size = calculateEdgeSize(segmentType, boundingRect, handleThicknessX, handleThicknessY),
                worldPosition = calculateEdgeOffset(
                    segmentType, boundingRect,
                    0.5f * handleThicknessX, 0.5f * handleThicknessY, outsetXperPanel, outsetYperPanel
                )
            )

        // Grab corners and resize corners share the same sizing and differ only in where they are
        // placed.
        segmentType.isGrabCorner ->
            SegmentGeometry(
                size = calculateCornerSize(segmentType, config.scaleFactor),
                worldPosition = calculateCornerOffset(segmentType, boundingRect)
            )

        segmentType.isResizeCorner ->
            SegmentGeometry(
                size = calculateCornerSize(segmentType, config.scaleFactor),
                worldPosition = calculateResizeCornerOffset(segmentType, boundingRect, config.scaleFactor)
            )

        else -> SegmentGeometry()
      }
    }
  }

  /**
   * Calculate the overall bounding rectangle for the panel.
   */
  private fun calculateBoundingRect(config: PanelConfig): BoundingRect {
    val rawSize =
        Vector2(
            config.panelScale.x * config.dimensions.x,
            config.panelScale.y * config.dimensions.y,
        )
    // The math below treats x, y, z and w as left, top, right and bottom: x and z scale by the
    // horizontal factor, and y and w by the vertical one.
    val outset =
        Vector4(
            config.outset.x * config.scaleFactor.x,
            config.outset.y * config.scaleFactor.y,
            config.outset.z * config.scaleFactor.x,
            config.outset.w * config.scaleFactor.y,
        )

    // An uneven outset moves the centre toward the larger side; a left outset of 0.1 and a right
    // outset of 0.3 shift x by +0.1 and widen the rectangle by 0.4.
    val offsetX = config.localOffset.x + (outset.z - outset.x) / 2f
    val offsetY = config.localOffset.y + (outset.y - outset.w) / 2f
    // zOffset is negated, so a positive value places the rectangle at negative z.
    val origin = Vector3(offsetX, offsetY, -config.zOffset)
    val dimensions =
        Vector2(
            rawSize.x + outset.x + outset.z,
            rawSize.y + outset.y + outset.w,
        )

    return BoundingRect(origin, dimensions)
  }

  private fun calculateEdgeSize(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      handleThicknessX: Float,
      handleThicknessY: Float
  ): Vector2 =
      when (segmentType) {
        // Horizontal edges span the full outset width, and vertical edges span the full outset
        // height.
        HandleSegmentType.FRONT_FACE_TOP,
        HandleSegmentType.FRONT_FACE_BOTTOM ->
          Vector2(boundingRect.dimensions.x, handleThicknessY)

        HandleSegmentType.FRONT_FACE_LEFT,
        HandleSegmentType.FRONT_FACE_RIGHT ->
          Vector2(handleThicknessX, boundingRect.dimensions.y)

        else -> Vector2(0f, 0f)
      }

  private fun calculateEdgeOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      handleThicknessX: Float,
      handleThicknessY: Float,
      outsetXperPanel: Float,
      outsetYperPanel: Float
  ): Vector3 {
    // For example, with a height of 1 and scaleFactor.y of 1, the top edge lands at 0.5 + 0.00125
    // + 0.02 = 0.52125 above the origin.
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f

    val offset =
        when (segmentType) {
          HandleSegmentType.FRONT_FACE_TOP ->
              Vector3(0f, halfHeight + handleThicknessY + outsetYperPanel, 0f)
          HandleSegmentType.FRONT_FACE_BOTTOM ->
              Vector3(0f, -(halfHeight + handleThicknessY + outsetYperPanel), 0f)
          HandleSegmentType.FRONT_FACE_LEFT ->
              Vector3(-(halfWidth + handleThicknessX + outsetXperPanel), 0f, 0f)
          HandleSegmentType.FRONT_FACE_RIGHT ->
              Vector3(halfWidth + handleThicknessX + outsetXperPanel, 0f, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    val origin = boundingRect.origin
    // The offset is added to the rectangle's origin, so the edges keep the origin's z and follow
    // any shift caused by uneven outsets.
    return Vector3(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z)
  }

  /**
   * The magnitude always equals scaleFactor, and the sign marks the quadrant: left corners get a
   * negative x and bottom corners a negative y, so scaleFactor (2, 1) at bottom-left gives (-2,
   * -1).
   */
  private fun calculateCornerSize(segmentType: HandleSegmentType, baseScale: Vector2): Vector2 =
      when (segmentType) {
        HandleSegmentType.CORNER_TOP_LEFT, HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
            baseScale * Vector2(-1f, 1f)
        HandleSegmentType.CORNER_TOP_RIGHT, HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
            baseScale * Vector2(1f, 1f)
        HandleSegmentType.CORNER_BOTTOM_RIGHT, HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
            baseScale * Vector2(1f, -1f)
        HandleSegmentType.CORNER_BOTTOM_LEFT, HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
            baseScale * Vector2(-1f, -1f)
        else -> Vector2(0f, 0f)
      }

  private fun calculateCornerOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect
  ): Vector3 {
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f

    val offset =
        when (segmentType) {
          // Each grab corner is placed on the exact corner of the outset rectangle, with no extra
          // edge outset.
          HandleSegmentType.CORNER_TOP_LEFT -> Vector3(-halfWidth, halfHeight, 0f)
          HandleSegmentType.CORNER_TOP_RIGHT -> Vector3(halfWidth, halfHeight, 0f)
          HandleSegmentType.CORNER_BOTTOM_RIGHT -> Vector3(halfWidth, -halfHeight, 0f)
          HandleSegmentType.CORNER_BOTTOM_LEFT -> Vector3(-halfWidth, -halfHeight, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    val origin = boundingRect.origin
    return Vector3(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z)
  }

  private fun calculateResizeCornerOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      scaleFactor: Vector2
  ): Vector3 {
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f

    // Resize corners move toward the centre by 0.015 per unit of scale; with a width of 1 and a
    // scale of 1, the top-left x is -0.5 + 0.015 = -0.485.
    val cornerInsetX = scaleFactor.x * 0.015f
    val cornerInsetY = scaleFactor.y * 0.015f

    val offset =
        when (segmentType) {
          HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
              Vector3(-halfWidth + cornerInsetX, halfHeight - cornerInsetY, 0f)
          HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
              Vector3(halfWidth - cornerInsetX, halfHeight - cornerInsetY, 0f)
          HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
              Vector3(halfWidth - cornerInsetX, -halfHeight + cornerInsetY, 0f)
          HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
              Vector3(-halfWidth + cornerInsetX, -halfHeight + cornerInsetY, 0f)
          else -> Vector3(0f, 0f, 0f)
        }
    val origin = boundingRect.origin
    return Vector3(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z)
  }
}
