/*
 * Maps animation progress through cubic curves. Each function clamps its input, returning 0 at or
 * below 0 and 1 at or above 1, and each curve reaches exactly 1 at t = 1.
 */
package com.meta.spatial.isdk.handles

/**
 * Easing functions for panel handle animations.
 *
 * All functions take a progress value `t` in the range [0, 1] and return a transformed value.
 */
internal object IsdkPanelHandleEasing {

  /**
   * Ease-in-out cubic curve. Accelerates in the first half, decelerates in the second half.
   */
  fun easeInOutCubic(t: Float): Float =
    if (t <= 0f) 0f
    else if (t >= 1f) 1f
    else if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).let { it * it * it } / 2f

  /**
   * Smooth in (ease-in) cubic-like curve: starts slowly, accelerates towards end. f(t) = a*t^3 + b*t^2
   * + c*t with a=-0.525, b=0.975, c=0.55
   */
  fun smoothIn(t: Float): Float =
    if (t <= 0f) 0f
    else if (t >= 1f) 1f
    else {
      // For example, at t = 0.5 the result is -0.065625 + 0.24375 + 0.275 = 0.453125, and at t = 1
      // the coefficients sum to 1.
      val t2 = t * t
      val t3 = t2 * t
      (-0.525f * t3) + (0.975f * t2) + (0.550f * t)
    }

  /**
   * Smooth out (ease-out) cubic-like curve: starts fast, decelerates towards end. f(t) = a*t^3 + b*t^2
   * + c*t with a=0.375, b=-0.225, c=0.85
   */
  fun smoothOut(t: Float): Float =
    if (t <= 0f) 0f
    else if (t >= 1f) 1f
    else {
      // At t = 0.5 the result is 0.046875 - 0.05625 + 0.425 = 0.415625.
      val t2 = t * t
      val t3 = t2 * t
      (0.375f * t3) - (0.225f * t2) + (0.850f * t)
    }
}
