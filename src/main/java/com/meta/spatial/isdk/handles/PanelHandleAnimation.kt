/*
 * Describes a value animation from startValue to targetValue over a fixed time span, with an optional
 * delay before it starts. evaluate turns a millisecond timestamp into progress in seconds. It
 * holds at startValue before the start, shapes the middle with the chosen easing curve, and snaps
 * to targetValue at the end. Instances cannot be changed, so callers hold one and evaluate it each
 * frame.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.isdk.MathUtils

/**
 * Immutable data class representing an animation configuration.
 *
 * Animations use time-based easing: the caller provides the current time to evaluate
 * the animation, and the animation calculates its progress based on startTime and duration.
 *
 * Supports an optional delay before the animation starts. During the delay phase,
 * evaluate() returns the startValue without advancing toward the target.
 */
internal data class PanelHandleAnimation(
    val startTime: Long,
    val duration: Float,
    val startValue: Float,
    val targetValue: Float,
    val easingType: PanelHandleEasingType,
    val delaySeconds: Float = 0f,
) {
  /**
   * Construction fails with IllegalArgumentException on a negative duration or delay, so progress
   * can never be computed against a negative span.
   */
  init {
    require(duration >= 0f) { "duration must be non-negative, was $duration" }
    require(delaySeconds >= 0f) { "delaySeconds must be non-negative, was $delaySeconds" }
  }

  /**
   * Evaluate the animation at the given time.
   *
   * If [delaySeconds] is greater than zero, the animation holds at [startValue] until the delay
   * elapses. Once the delay has passed, animation progress is calculated based on startTime and
   * duration.
   *
   * @param currentTime The current time in milliseconds
   * @return The result containing the current interpolated value and completion status. If
   *   currentTime >= startTime + (delaySeconds + duration) * 1000, returns the final value with
   *   isComplete=true.
   */
  fun evaluate(currentTime: Long): PanelHandleAnimationResult {
    // Divides by 1000 so the millisecond timestamps match duration and delaySeconds, which are in
    // seconds; a currentTime before startTime gives a negative value that stays at startValue.
    val elapsedTime = (currentTime - startTime) / 1000f
    if (elapsedTime < delaySeconds) {
      return PanelHandleAnimationResult(value = startValue, isComplete = false)
    }

    val animationElapsed = elapsedTime - delaySeconds
    // Example: startTime 1000, delaySeconds 0.5, duration 0.2, currentTime 1600 gives elapsed 0.6
    // s, animationElapsed 0.1 s, progress 0.5.
    val progress = animationElapsed / duration

    if (progress <= 0f) {
      return PanelHandleAnimationResult(value = startValue, isComplete = false)
    }

    // Progress at or past 1 returns exactly targetValue, so easing is only applied inside the range 0
    // to 1.
    if (progress >= 1f) {
      // Animation complete
      return PanelHandleAnimationResult(value = targetValue, isComplete = true)
    }

    // Apply easing function
    val easedProgress =
        when (easingType) {
          PanelHandleEasingType.SMOOTH_OUT -> IsdkPanelHandleEasing.smoothOut(progress)
          PanelHandleEasingType.SMOOTH_IN -> IsdkPanelHandleEasing.smoothIn(progress)
          PanelHandleEasingType.EASE_IN_OUT_CUBIC ->
              IsdkPanelHandleEasing.easeInOutCubic(progress)
        }

    // Linear interpolation between startValue and targetValue using eased progress
    val value = MathUtils.lerp(startValue, targetValue, easedProgress)
    // Only the progress >= 1 branch reports completion; mid-animation results always return
    // isComplete false.
    return PanelHandleAnimationResult(value = value, isComplete = false)
  }
}
