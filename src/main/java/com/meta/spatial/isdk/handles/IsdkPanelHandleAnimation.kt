/*
 * Samples an optional animation at a time and reports whether to keep it.
 */
package com.meta.spatial.isdk.handles

/**
 * Evaluates the animation at the given time. Returns the current value and the animation if not
 * complete, or null if complete (animation ended and removed).
 */
internal fun evaluateAnimation(
  animation: PanelHandleAnimation?,
  currentValue: Float,
  currentTime: Long,
): Pair<Float, PanelHandleAnimation?> {
  if (animation == null) {
    return currentValue to null
  }

  val result = animation.evaluate(currentTime)
  // A completed animation yields its final value and null, so the caller drops it.
  return result.value to if (!result.isComplete) animation else null
}
