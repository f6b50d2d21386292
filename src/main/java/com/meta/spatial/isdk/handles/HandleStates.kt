/*
 * The states and cues of the panel handles: how a handle is being interacted with, the steps of a
 * deferred unhover, the haptic and audio cues a transition asks for, the easing curves of its
 * animations, and the value an animation gives at a moment.
 */
package com.meta.spatial.isdk.handles

internal enum class HandleInteractionState {
  Unhovered,
  Hovered,
  Grabbed,
}

/** Waiting parks a Grabbed-to-Unhovered input for one tick; ReadyToProcess replays it. */
internal enum class PendingUnhoverState {
  None,
  Waiting,
  ReadyToProcess,
}

internal enum class HapticAction {
  GRAB,
  RELEASE,
  HOVER,
}

internal enum class AudioAction {
  GRAB,
  DROP,
}

internal enum class PanelHandleEasingType {
  SMOOTH_IN,
  SMOOTH_OUT,
  EASE_IN_OUT_CUBIC,
}

/** The animated value at the evaluated time, and whether the animation has ended. */
internal data class PanelHandleAnimationResult(val value: Float, val isComplete: Boolean)
