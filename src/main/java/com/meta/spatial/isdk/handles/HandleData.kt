/*
 * Plain values passed between the handle coordinator, its state machines and the geometry helper:
 * an input source's contact with the handle frame, the panel configuration the frame is laid out
 * from, the frame's bounding rectangle and each segment's size and position, and what a grab or
 * resize-corner transition starts from.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/** Where a source touches the frame, and whether another source took the grab from it. */
internal data class EmittingInputSource(val point: Vector3, val degrabbed: Boolean)

/** Outset is per side (left, top, right, bottom); dimensions and localOffset are in meters. */
internal data class PanelConfig(
    val outset: Vector4,
    val zOffset: Float,
    val color: Vector4,
    val scaleFactor: Vector2,
    val dimensions: Vector2,
    val localOffset: Vector2,
    val panelScale: Vector3,
)

/** Centre (relative to the panel origin) and size of the outset frame. */
internal data class BoundingRect(val origin: Vector3, val dimensions: Vector2)

/** A segment's size in the panel plane and its position relative to the panel origin. */
internal data class SegmentGeometry(
    val size: Vector2 = Vector2(0f, 0f),
    val worldPosition: Vector3 = Vector3(0f, 0f, 0f),
)

internal data class TransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentOuterRadius: Float,
    val highlightPos: Vector3?,
    val panelWorldTransform: Pose,
    val focusedInputSource: Entity?,
    val oldFocusedInputSource: Entity?,
)

internal data class ResizeCornerTransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentThickness: Float,
)
