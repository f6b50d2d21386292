/*
 * Turns a resize-corner handle's change between Unhovered, Hovered and Grabbed into alpha and
 * thickness animations without applying them. getTransitionActions looks up the new state's
 * targets and compares them with the current values in the context. It builds an animation only
 * for a value that differs, starting at the context's current time and current value. A null field
 * in the returned ResizeCornerTransitionActions means that value needs no animation.
 */
package com.meta.spatial.isdk.handles

/**
 * Manages state transitions for the panel resize corner. Encapsulates all state-based logic for
 * alpha and thickness animations.
 *
 * Handles the logic for:
 * - Creating appropriate animations based on interaction transitions
 * - Determining target values for each interaction state
 * - Returning animations without applying them
 */
internal object IsdkPanelResizeCornerStateMachine {

  /**
   * Determines what animations are needed for a state transition and returns them without applying
   * them.
   *
   * @param oldState Previous interaction state.
   * @param newState New interaction state.
   * @param context Context containing current values and timing for animation calculations.
   * @return ResizeCornerTransitionActions with optional alpha and thickness animations.
   */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: ResizeCornerTransitionContext,
  ): ResizeCornerTransitionActions {
    // An unchanged state returns no animations, even when the current values have not yet reached
    // that state's targets.
    if (oldState == newState) return ResizeCornerTransitionActions(null, null)

    val (targetAlpha, targetThickness) = getTargetValues(newState)

    // Uses exact float comparison. Hovered to Grabbed from alpha 0.55 and thickness 0.004 yields
    // both animations, while Unhovered to Hovered from thickness 0.004 yields only the alpha
    // animation.
    val alphaAnimation =
        if (context.currentAlpha != targetAlpha) {
          createAlphaAnimation(context, targetAlpha, oldState, newState)
        } else null

    val thicknessAnimation =
        if (context.currentThickness != targetThickness) {
          createThicknessAnimation(context, targetThickness, newState)
        } else null

    return ResizeCornerTransitionActions(
        alphaAnimation = alphaAnimation,
        thicknessAnimation = thicknessAnimation,
    )
  }

  /**
   * Returns the target alpha and thickness values for each interaction state.
   *
   * @param state The target interaction state
   * @return Pair of (alpha, thickness) target values
   */
  private fun getTargetValues(state: HandleInteractionState): Pair<Float, Float> {
    // Unhovered and Hovered share thickness 0.004, the thickness the resize-corner mesh is built
    // with; only Grabbed thins it to 0.0033 and sets alpha to 1.0.
    return when (state) {
      HandleInteractionState.Unhovered -> 0.0f to 0.004f
      HandleInteractionState.Hovered -> 0.55f to 0.004f
      HandleInteractionState.Grabbed -> 1.0f to 0.0033f
    }
  }

  /**
   * Creates alpha animation with appropriate easing and duration.
   *
   * @param context Context containing current values and timing for animation calculations.
   * @param targetAlpha Target alpha value to animate towards.
   * @param oldState Previous interaction state.
   * @param newState New interaction state.
   * @return PanelHandleAnimation for alpha transition.
   */
  private fun createAlphaAnimation(
      context: ResizeCornerTransitionContext,
      targetAlpha: Float,
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {
    // Branches are checked in order, so any move to Unhovered, including from Grabbed, takes 0.1,
    // and Unhovered straight to Grabbed falls through to the default 0.2.
    val duration =
        when {
          // Unhovering - quick fade out
          newState == HandleInteractionState.Unhovered -> 0.1f
          // Hovering from unhovered to hovered
          oldState == HandleInteractionState.Unhovered &&
              newState == HandleInteractionState.Hovered -> 0.2f
          // Grabbing from hovered to grabbed - quick
          oldState == HandleInteractionState.Hovered &&
              newState == HandleInteractionState.Grabbed -> 0.1f

          // Releasing from grabbed to hovered - quick
          oldState == HandleInteractionState.Grabbed &&
              newState == HandleInteractionState.Hovered -> 0.1f

          else -> 0.2f // Default duration
        }

    // Starting from context.currentAlpha rather than the old state's target lets an interrupted
    // fade continue from the value it had reached.
    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        startValue = context.currentAlpha,
        targetValue = targetAlpha,
        easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
    )
  }

  /**
   * Creates thickness animation with appropriate easing.
   *
   * @param context Context containing current values and timing for animation calculations.
   * @param targetThickness Target thickness value to animate towards.
   * @param newState New interaction state determining the thickness target.
   * @return PanelHandleAnimation for thickness transition.
   */
  private fun createThicknessAnimation(
      context: ResizeCornerTransitionContext,
      targetThickness: Float,
      newState: HandleInteractionState,
  ): PanelHandleAnimation {
    // Thickness always animates over 0.1. Only the easing differs: SMOOTH_IN when thinning toward
    // the grabbed 0.0033, and SMOOTH_OUT when returning to 0.004.
    val (duration, easingType) =
        when (newState) {
          HandleInteractionState.Grabbed -> 0.1f to PanelHandleEasingType.SMOOTH_IN
          else -> 0.1f to PanelHandleEasingType.SMOOTH_OUT
        }

    return PanelHandleAnimation(
        startTime = context.currentTime,
        duration = duration,
        startValue = context.currentThickness,
        targetValue = targetThickness,
        easingType = easingType,
    )
  }
}
