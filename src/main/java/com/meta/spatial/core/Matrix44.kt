/*
 * A 4x4 transform in the SDK's row layout: rows 0 to 2 hold the images of the x, y and z axes in
 * their first three entries and the translation component in the fourth; row 3 is 0, 0, 0, 1.
 * decompose splits it into a pose and a per-axis scale.
 */
package com.meta.spatial.core

import kotlin.math.sqrt

data class Matrix44(
    val m00: Float, val m01: Float, val m02: Float, val m03: Float,
    val m10: Float, val m11: Float, val m12: Float, val m13: Float,
    val m20: Float, val m21: Float, val m22: Float, val m23: Float,
    val m30: Float, val m31: Float, val m32: Float, val m33: Float,
) {
  fun decompose(): Pair<Pose, Vector3> {
    val sx = sqrt(m00 * m00 + m01 * m01 + m02 * m02)
    val sy = sqrt(m10 * m10 + m11 * m11 + m12 * m12)
    val sz = sqrt(m20 * m20 + m21 * m21 + m22 * m22)
    val rotation =
        Quaternion.fromRotationMatrix(
            arrayOf(
                floatArrayOf(m00 / sx, m01 / sx, m02 / sx),
                floatArrayOf(m10 / sy, m11 / sy, m12 / sy),
                floatArrayOf(m20 / sz, m21 / sz, m22 / sz)))
    return Pair(Pose(Vector3(m03, m13, m23), rotation), Vector3(sx, sy, sz))
  }
}
