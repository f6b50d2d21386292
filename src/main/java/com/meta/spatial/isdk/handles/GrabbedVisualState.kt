/*
 * Holds the grabbed affordance's interaction state, highlight position and animated alpha and
 * outer radius as an immutable value. evaluateAnimations advances both animations through the
 * shared evaluateAnimation helper and returns a copy, so callers must keep the returned state
 * because the instance itself never changes. Finished animations are set to null, which makes
 * isAnimating false once both have completed.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Visual state for the grabbed affordance. Tracks interaction state and computes animation values
 * for alpha and radius transitions.
 */
internal data class GrabbedVisualState(
  /** Current interaction state. */
  val interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
  /** The input source currently hovering over the affordance, if any. */
  val focusedInputSource: Entity? = null,
  /** Absolute world position where the highlight should be rendered. */
  val highlightPos: Vector3? = null,
  /** Time when hover started. */
  val hoverStartTime: Long? = null,
  /** Preserved panel-relative position of highlight. */
  val preservedRelativeHighlightPos: Vector3? = null,
  /** Current alpha value, animated. */
  val currentAlpha: Float = 0f,
  /** Current outer radius value, animated. */
  val currentOuterRadius: Float = 0.095f,
  /** Active alpha animation, if any. */
  val alphaAnimation: PanelHandleAnimation? = null,
  /** Active radius animation, if any. */
  val radiusAnimation: PanelHandleAnimation? = null,
  /** Pending unhover state. */
  val pendingUnhover: PendingUnhoverState = PendingUnhoverState.None,
  /** Deferred grabbed-summary snapshot, if any. */
  val pendingGrabbedSummary: GrabbedInputSummary? = null,
) {

  /** Whether any animations are currently active. */
  val isAnimating: Boolean
    get() = alphaAnimation != null || radiusAnimation != null

  /**
   * Evaluates all active animations at the given time and returns updated state with new animation
   * values. Completed animations are removed.
   */
  fun evaluateAnimations(currentTime: Long): GrabbedVisualState {
    // Both animations are sampled at the same time; a null animation leaves its current value
    // unchanged and stays null.
    val (newAlpha, alphaAnim) = evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
    val (newRadius, radiusAnim) =
      evaluateAnimation(radiusAnimation, currentOuterRadius, currentTime)

    // Only the four animation fields change; interaction state, focus, highlight and pending
    // fields carry over as they were.
    return copy(
      currentAlpha = newAlpha,
      currentOuterRadius = newRadius,
      alphaAnimation = alphaAnim,
      radiusAnimation = radiusAnim,
    )
  }
}
