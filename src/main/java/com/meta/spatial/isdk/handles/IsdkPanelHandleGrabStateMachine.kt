/*
 * Works out a handle's interaction state (Unhovered, Hovered or Grabbed) from a summary of input
 * sources. It then maps each pair of old and new states to a TransitionActions bundle of alpha and
 * radius animations, haptic and audio cues, and a grab point in panel-local space. The order of
 * calls is processInput, then getTransitionActions with both states and a TransitionContext, then
 * executeSideEffects to play the haptics and the sound. The returned animations and position are
 * left for the caller to apply. The object keeps no state of its own.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset

/**
 * Manages state transitions for ISDK panel handle grab interactions.
 *
 * Handles state logic including hover, grab, release states, and initiates transitions.
 */
internal object IsdkPanelHandleGrabStateMachine {

  /**
   * Process input to determine new state.
   *
   * @param summary The input summary containing all emitting input sources.
   * @param oldState The current state before processing (used for fallback position).
   * @return InputResult with new state and input data.
   */
  fun processInput(
      summary: GrabbedInputSummary,
      oldState: GrabbedVisualState
  ): InputResult {
    // The branches are checked by priority: a grabbing source wins over any hover, a hover needs a
    // source that is not degrabbed, and anything else is Unhovered.
    return when {
      summary.grabbingSource != null -> {
        val grabbingSource = summary.grabbingSource
        // The highlight keeps its old position when the grabbing source has no entry in
        // emittingInputSources or has no hover position.
        InputResult(
            interactionState = HandleInteractionState.Grabbed,
            highlightPos =
                summary.emittingInputSources[grabbingSource]?.point
                    ?: oldState.highlightPos,
            focusedInputSource = grabbingSource,
        )
      }

      // Sources flagged degrabbed are ignored here, so a source that has just let go does not keep
      // the handle hovered.
      summary.emittingInputSources.any { !it.value.degrabbed } -> {
        // When several sources hover at once, the first one in the map's iteration order becomes
        // the focus.
        val firstAvailableSource =
            summary.emittingInputSources.entries.first { !it.value.degrabbed }
        InputResult(
            interactionState = HandleInteractionState.Hovered,
            highlightPos = firstAvailableSource.value.point,
            focusedInputSource = firstAvailableSource.key,
        )
      }

      else ->
          InputResult(
              interactionState = HandleInteractionState.Unhovered,
              highlightPos = oldState.highlightPos,
              focusedInputSource = null,
          )
    }
  }

  /**
   * Get all transition actions for the given state change.
   *
   * @param oldState The previous state.
   * @param newState The new state.
   * @param context Transition context.
   * @param oldVisualState The previous visual state.
   * @return TransitionActions with all necessary actions.
   */
  fun getTransitionActions(
      oldState: HandleInteractionState,
      newState: HandleInteractionState,
      context: TransitionContext,
      oldVisualState: GrabbedVisualState
  ): TransitionActions {
    // Only a move into Grabbed expands the radius (to 0.12 over 0.1) and fades to full alpha over
    // 0.2. Leaving Grabbed contracts the radius to 0.095, and Hovered to Unhovered only fades,
    // because no expansion is there to undo. Every animation starts from the current alpha or
    // radius, so an interrupted animation continues from where it was. Hovered to Hovered and any
    // other pair fall through to a no-op. In the Unhovered to Hovered case, only the fifth field
    // is set, to the current time.
    return when (oldState to newState) {
      // Hover behavior: no animations, just record the current time.
      HandleInteractionState.Unhovered to HandleInteractionState.Hovered ->
          TransitionActions(null, null, null, null, context.currentTime, null)

      // Hover → Grabbed transitions
      HandleInteractionState.Hovered to HandleInteractionState.Grabbed ->
          TransitionActions(
              animationAlpha = createFadeToGrabbedAnimation(context),
              radiusAnimation = createRadiusExpandAnimation(context),
              hapticAction = HapticAction.GRAB,
              audioAction = AudioAction.GRAB,
              null,
              preservedPosition = calculatePreservedPosition(context),
          )

      // Grabbed → Hovered transitions
      HandleInteractionState.Grabbed to HandleInteractionState.Hovered ->
          TransitionActions(
              animationAlpha = createFadeToHoveredAnimation(context),
              radiusAnimation = createRadiusContractAnimation(context),
              hapticAction = HapticAction.RELEASE,
              audioAction = AudioAction.DROP,
              null,
              preservedPosition = null,
          )

      // Hover → Unhovered transitions
      HandleInteractionState.Hovered to HandleInteractionState.Unhovered ->
          TransitionActions(
              animationAlpha = createFadeOutAnimation(context),
              radiusAnimation = null,
              hapticAction = null,
              audioAction = null,
              null,
              preservedPosition = null,
          )

      // Grabbed → Unhovered transitions
      HandleInteractionState.Grabbed to HandleInteractionState.Unhovered ->
          TransitionActions(
              animationAlpha = createFadeOutAnimation(context),
              radiusAnimation = createRadiusContractAnimation(context),
              hapticAction = HapticAction.RELEASE,
              audioAction = AudioAction.DROP,
              null,
              preservedPosition = null,
          )

      // Unhovered → Grabbed transitions
      HandleInteractionState.Unhovered to HandleInteractionState.Grabbed ->
          TransitionActions(
              animationAlpha = createFadeToGrabbedAnimation(context),
              radiusAnimation = createRadiusExpandAnimation(context),
              hapticAction = HapticAction.GRAB,
              audioAction = AudioAction.GRAB,
              null,
              preservedPosition = calculatePreservedPosition(context),
          )

      // Grabbed stays Grabbed but input source changes
      HandleInteractionState.Grabbed to HandleInteractionState.Grabbed -> {
        // The sources are compared with !=, that is, by equality. A handoff replays the grab cues
        // and takes a new grab point, with no animation.
        if (context.focusedInputSource != context.oldFocusedInputSource) {
          // Input source changed while still grabbed - trigger haptic/audio
          TransitionActions(
              animationAlpha = null,
              radiusAnimation = null,
              hapticAction = HapticAction.GRAB,
              audioAction = AudioAction.GRAB,
              null,
              preservedPosition = calculatePreservedPosition(context),
          )
        } else {
          // The no-op is built from oldVisualState, so the current visuals carry over unchanged.
          TransitionActions.noOp(oldVisualState)
        }
      }

      // Invalid or no state change
      else -> TransitionActions.noOp(oldVisualState)
    }
  }

  /**
   * Create animation for fading to grabbed state.
   *
   * Grabbed: Full opacity for visual feedback.
   */
  private fun createFadeToGrabbedAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.2f,
          startValue = context.currentAlpha,
          targetValue = 1.0f, // Full opacity for grabbed state
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /**
   * Create animation for fading back to hovered state.
   *
   * Hovered: to standard alpha (0.55) for consistency with hover state.
   */
  private fun createFadeToHoveredAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          startValue = context.currentAlpha,
          targetValue = 0.55f, // Reset to standard alpha for hover
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /** Create animation for fading out. */
  private fun createFadeOutAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          startValue = context.currentAlpha,
          targetValue = 0f,
          easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
      )

  /** Create radius expansion animation for grab interaction. */
  private fun createRadiusExpandAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          startValue = context.currentOuterRadius,
          targetValue = 0.12f,
          easingType = PanelHandleEasingType.SMOOTH_IN,
      )

  /** Create radius contraction animation for release interaction. */
  private fun createRadiusContractAnimation(context: TransitionContext): PanelHandleAnimation =
      PanelHandleAnimation(
          startTime = context.currentTime,
          duration = 0.1f,
          startValue = context.currentOuterRadius,
          targetValue = 0.095f,
          easingType = PanelHandleEasingType.SMOOTH_OUT,
      )

  /**
   * Calculate preserved position for grab operations.
   *
   * When grabbing, preserve the visual position in local panel coordinates rather than recalculated
   * hover coordinates.
   */
  private fun calculatePreservedPosition(context: TransitionContext): Vector3? {
    // A null highlight position gives a null preserved position. Otherwise the world point is
    // mapped through the inverse panel pose, rotation first and then translation.
    return context.highlightPos?.let { highlightPos ->
      val inversePanelTransform = context.panelWorldTransform.inverse()

      // Transform the world position by the inverse panel pose to get local coordinates
      val qx = inversePanelTransform.q.x
      val qy = inversePanelTransform.q.y
      val qz = inversePanelTransform.q.z
      val qw = inversePanelTransform.q.w
      val tx = inversePanelTransform.t.x
      val ty = inversePanelTransform.t.y
      val tz = inversePanelTransform.t.z

      // q * p * q^-1 optimized evaluation: first q * p
      val ix = qw * highlightPos.x + qy * highlightPos.z - qz * highlightPos.y
      // The point is treated as a pure quaternion (w = 0), which is why no qx·0 terms appear in
      // the product.
      val iy = qw * highlightPos.y + qz * highlightPos.x - qx * highlightPos.z
      val iz = qw * highlightPos.z + qx * highlightPos.y - qy * highlightPos.x
      val iw = -qx * highlightPos.x - qy * highlightPos.y - qz * highlightPos.z

      // Then multiply by the conjugate q^-1
      val rx = ix * qw - qx * iw - qz * iy + qy * iz
      // The conjugate stands in for the inverse only when q has unit length, so this assumes a
      // normalized rotation; the w part of the result is dropped.
      val ry = iy * qw - qy * iw - qx * iz + qz * ix
      val rz = iz * qw - qz * iw - qy * ix + qx * iy

      // Add inverse translation
      Vector3(
          rx + tx,
          ry + ty,
          rz + tz,
      )
    }
  }

  /**
   * Execute all the side effects for a state transition.
   *
   * (Haptics, Audio, etc)
   *
   * @param actions The transition actions to execute.
   * @param transitionContext Context containing input sources.
   * @param scene and audio assets for side effects.
   */
  fun executeSideEffects(
      actions: TransitionActions,
      transitionContext: TransitionContext,
      scene: Scene,
      grabAudio: SceneAudioAsset,
      dropAudio: SceneAudioAsset,
  ) {
    // GRAB and HOVER target the newly focused source, while RELEASE targets the previously focused
    // one, which is the source that let go. A null source plays no haptic.
    actions.hapticAction?.let { hapticAction ->
      when (hapticAction) {
        HapticAction.GRAB -> {
          transitionContext.focusedInputSource?.let {
            IsdkPanelHandleHaptics.playGrabHapticFeedback(scene.spatialInterface, it)
          }
        }

        HapticAction.RELEASE -> {
          transitionContext.oldFocusedInputSource?.let {
            IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, it)
          }
        }

        HapticAction.HOVER -> {
          transitionContext.focusedInputSource?.let {
            IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, it)
          }
        }
      }
    }

    // Execute audio actions
    actions.audioAction?.let { audioAction ->
      when (audioAction) {
        // Sound plays through the scene whether or not there is a source for the haptic, so audio
        // can fire even when no haptic is played.
        AudioAction.GRAB -> scene.playSound(grabAudio)
        AudioAction.DROP -> scene.playSound(dropAudio)
      }
    }
  }
}
