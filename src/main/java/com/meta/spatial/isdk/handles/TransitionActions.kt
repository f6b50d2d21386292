/*
 * Collects the results of a grabbed-handle state transition. These are optional alpha and radius
 * animations, optional haptic and audio actions, and the hover start time and highlight position
 * to carry into the next state.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

/** Result of a state transition decision */
internal data class TransitionActions(
    val animationAlpha: PanelHandleAnimation?,
    val radiusAnimation: PanelHandleAnimation?,
    val hapticAction: HapticAction?,
    val audioAction: AudioAction?,
    val hoverStartTime: Long?,
    val preservedPosition: Vector3?,
) {
  /**
   * noOp copies hoverStartTime and preservedRelativeHighlightPos from the old state, so a
   * transition that starts nothing still keeps them.
   */
  companion object {
    /*
     * Returns a no-op TransitionActions that sets nothing to animate.
     */
    fun noOp(oldState: GrabbedVisualState): TransitionActions =
        TransitionActions(
            animationAlpha = null,
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = oldState.hoverStartTime,
            preservedPosition = oldState.preservedRelativeHighlightPos,
        )
  }
}
