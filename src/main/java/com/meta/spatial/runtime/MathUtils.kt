/*
 * Angle conversion used by the scene object transform setters.
 */
package com.meta.spatial.runtime

import kotlin.math.PI

object MathUtils {
  /** Converts degrees to radians: 180 gives π. */
  fun Deg2Rad(degrees: Float): Float = degrees * (PI.toFloat() / 180f)
}
