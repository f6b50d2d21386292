/*
 * Represents a rigid transform as a translation t plus a rotation quaternion q, with the
 * quaternion's w passed first, so the default Quaternion(1f, 0f, 0f, 0f) is the identity. Points
 * and poses are transformed by rotating with the sandwich product q·v·q⁻¹ and then adding t.
 * inverse() undoes that, so a pose times its inverse is the identity. The axis helpers, lerp and
 * the tolerance checks all read the same t and q.
 */
package com.meta.spatial.core

@DoNotStrip
open class Pose(open var t: Vector3 = Vector3(0f, 0f, 0f), open var q: Quaternion = Quaternion(1f, 0f, 0f, 0f)) {
  /**
   * Composes two poses: the rotation is the Hamilton product q·p.q, so (a * b) * v gives the same
   * point as a * (b * v). p is applied first and this pose second.
   */
  operator fun times(p: Pose): Pose {
    val tq = q
    val tt = t
    val qx = tq.x
    val qy = tq.y
    val qz = tq.z
    val qw = tq.w
    val tx = tt.x
    val ty = tt.y
    val tz = tt.z
    val pq = p.q
    val pt = p.t
    val pqx = pq.x
    val pqy = pq.y
    val pqz = pq.z
    val pqw = pq.w
    val px = pt.x
    val py = pt.y
    val pz = pt.z
    // rotate p's translation by this rotation, then add this translation
    val ix = qw * px + qy * pz - qz * py
    val iy = qw * py + qz * px - qx * pz
    val iz = qw * pz + qx * py - qy * px
    val iw = -qx * px - qy * py - qz * pz
    return Pose(
        Vector3(
            ix * qw + -qx * iw + -qz * iy - -qy * iz + tx,
            iy * qw + -qy * iw + -qx * iz - -qz * ix + ty,
            iz * qw + -qz * iw + -qy * ix - -qx * iy + tz),
        Quaternion(
            -qx * pqx - qy * pqy - qz * pqz + qw * pqw,
            qx * pqw + qy * pqz - qz * pqy + qw * pqx,
            -qx * pqz + qy * pqw + qz * pqx + qw * pqy,
            qx * pqy - qy * pqx + qz * pqw + qw * pqz))
  }

  /**
   * Worked example: with q at 90° about Y (w ≈ 0.707, y ≈ 0.707) and v = (0,0,1), the intermediate
   * i is (0.707, 0, 0.707, w = 0). The second product then yields (1, 0, 0), plus t.
   */
  operator fun times(v: Vector3): Vector3 {
    val tq = q
    val tt = t
    val qx = tq.x
    val qy = tq.y
    val qz = tq.z
    val qw = tq.w
    val tx = tt.x
    val ty = tt.y
    val tz = tt.z
    val vx = v.x
    val vy = v.y
    val vz = v.z
    val ix = qw * vx + qy * vz - qz * vy
    val iy = qw * vy + qz * vx - qx * vz
    val iz = qw * vz + qx * vy - qy * vx
    val iw = -qx * vx - qy * vy - qz * vz
    return Vector3(
        ix * qw + -qx * iw + -qz * iy - -qy * iz + tx,
        iy * qw + -qy * iw + -qx * iz - -qz * ix + ty,
        iz * qw + -qz * iw + -qy * ix - -qx * iy + tz)
  }

  /**
   * Negating t and rotating it by q⁻¹ gives t' with q·t' + t = 0, so this * inverse() maps every
   * point back to itself.
   */
  fun inverse(): Pose {
    val r = q.inverse()
    val tt = t
    val vx = -tt.x
    val vy = -tt.y
    val vz = -tt.z
    val rx = r.x
    val ry = r.y
    val rz = r.z
    val rw = r.w
    // rotate the negated translation by the inverse rotation
    val ix = rw * vx + ry * vz - rz * vy
    val iy = rw * vy + rz * vx - rx * vz
    val iz = rw * vz + rx * vy - ry * vx
    val iw = -rx * vx - ry * vy - rz * vz
    val invPosition =
        Vector3(
            ix * rw + -rx * iw + -rz * iy - -ry * iz,
            iy * rw + -ry * iw + -rx * iz - -rz * ix,
            iz * rw + -rz * iw + -ry * ix - -rx * iy)
    return Pose(invPosition, r)
  }

  /**
   * Translation is interpolated linearly and rotation by slerp. A ratio of 0 gives this pose's
   * values and 1 gives dest's.
   */
  fun lerp(dest: Pose, ratio: Float): Pose {
    val t = t.lerp(dest.t, ratio)
    val r = q.slerp(dest.q, ratio)
    return Pose(t, r)
  }

  /**
   * Gives the local +Z axis rotated by q; the identity yields (0,0,1). The terms are not
   * normalized, so a non-unit q scales the result by |q|².
   */
  fun forward(): Vector3 {
    val xz = q.x * q.z
    val xw = q.x * q.w
    val yw = q.y * q.w
    val yz = q.y * q.z
    val xx = q.x * q.x
    val yy = q.y * q.y
    val zz = q.z * q.z
    val ww = q.w * q.w
    return Vector3(yw + xz + xz + yw, -xw + yz - xw + yz, ww + zz - yy - xx)
  }

  /**
   * Gives the local +X axis rotated by q; the identity yields (1,0,0).
   */
  fun right(): Vector3 {
    val xx = q.x * q.x
    val xy = q.x * q.y
    val xz = q.x * q.z
    val yy = q.y * q.y
    val yw = q.y * q.w
    val zz = q.z * q.z
    val zw = q.z * q.w
    val ww = q.w * q.w
    return Vector3(ww + xx - zz - yy, zw + xy + xy + zw, -yw + xz - yw + xz)
  }

  /**
   * Gives the local +Y axis rotated by q; the identity yields (0,1,0).
   */
  fun up(): Vector3 {
    val xy = q.x * q.y
    val xw = q.x * q.w
    val yz = q.y * q.z
    val zw = q.z * q.w
    val xx = q.x * q.x
    val yy = q.y * q.y
    val zz = q.z * q.z
    val ww = q.w * q.w
    return Vector3(-zw + xy - zw + xy, ww + yy - xx - zz, xw + yz + yz + xw)
  }

  /**
   * The returned pose holds the same t instance rather than a copy.
   */
  fun removePitchAndRoll(): Pose {
    return Pose(t, q.removePitchAndRoll())
  }

  override fun toString(): String {
    return "[$t $q]"
  }

  /**
   * Compares exactly through the Vector3 and Quaternion equals. Use isApproximatelyEqual for
   * tolerance.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pose) return false
    return t == other.t && q == other.q
  }

  override fun hashCode(): Int {
    return t.hashCode() * 31 + q.hashCode()
  }

  operator fun component1(): Vector3 = t

  operator fun component2(): Quaternion = q

  /**
   * Copies both t and q, so the new pose shares neither instance with this one.
   */
  fun copy(): Pose {
    return Pose(t.copy(), q.copy())
  }

  fun isWithinDistance(other: Pose, distance: Float): Boolean {
    return this.t.isWithinDistance(other.t, distance)
  }

  fun isWithinAngle(other: Pose, angleRadians: Float): Boolean {
    return this.q.isWithinAngle(other.q, angleRadians)
  }

  fun isWithinAngleDegrees(other: Pose, angleDegrees: Float): Boolean {
    return this.q.isWithinAngleDegrees(other.q, angleDegrees)
  }

  /**
   * True only when both the distance check and the degree-based angle check pass.
   */
  fun isApproximatelyEqual(
    other: Pose,
    distanceThreshold: Float,
    angleDegreesThreshold: Float
  ): Boolean {
    return this.isWithinDistance(other, distanceThreshold) &&
        this.isWithinAngleDegrees(other, angleDegreesThreshold)
  }
}
