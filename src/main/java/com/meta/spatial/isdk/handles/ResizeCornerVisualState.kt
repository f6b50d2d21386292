/*
 * Holds the changing state of one resize corner: its interaction state, the input-source entities
 * hovering it, and the alpha and thickness it shows. Optional animations drive those two values.
 * Callers set the animation fields and then call evaluateAnimations with a millisecond time to
 * advance both in place.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

internal data class ResizeCornerVisualState(
    var interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val hoveringInputSources: MutableSet<Entity> = mutableSetOf(),

    /** Currently held opacity [0.0, 1.0], updated by alphaAnimation*/
    var currentAlpha: Float = 0f,

    /** Currently held thickness in meters, updated by thicknessAnimation */
    var currentThickness: Float = 0.004f,

    /** Active alpha animation, if any (opacity 0.0-1.0) */
    var alphaAnimation: PanelHandleAnimation? = null,

    /** Active thickness animation, if any (thickness in meters) */
    var thicknessAnimation: PanelHandleAnimation? = null,
) {
  /**
   * True while either animation field is non-null, whether or not it has reached its end time.
   */
  val isAnimating: Boolean
    get() = alphaAnimation != null || thicknessAnimation != null

  /**
   * Evaluates any active animations and updates currentAlpha and currentThickness in place.
   *
   * @param currentTime The current time in milliseconds
   */
  fun evaluateAnimations(currentTime: Long) {
    // Each value and its animation are reassigned together from the pair evaluateAnimation
    // returns, and the currently held value is passed in alongside the animation.
    val (newAlpha, alphaAnim) = evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
    currentAlpha = newAlpha
    alphaAnimation = alphaAnim

    val (newThickness, thicknessAnim) =
        evaluateAnimation(thicknessAnimation, currentThickness, currentTime)
    currentThickness = newThickness
    thicknessAnimation = thicknessAnim
  }
}
