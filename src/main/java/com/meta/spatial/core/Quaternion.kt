/*
 * Represents 3D rotations as mutable quaternions stored as (w, x, y, z), with the arithmetic,
 * conversions and interpolation built on them. Every operation returns a new Quaternion and leaves
 * the receiver unchanged, so the open var fields change only when a caller assigns them. Companion
 * factories turn angles, axes, direction vectors or 3x3 matrices into quaternions. Most of the
 * direction-based builders assemble rows for the rotated right, up and forward axes and hand them
 * to fromRotationMatrix. Vector rotation, toRotationMatrix44 and the angle tests assume unit
 * length, which normalize restores.
 */
package com.meta.spatial.core

import java.util.Random
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The no-argument form is the identity rotation (1, 0, 0, 0). equals and hashCode read the mutable
 * fields, so a quaternion used as a hash key must not be changed while it is stored.
 */
@DoNotStrip
open class Quaternion(
    @get:DoNotStrip open var w: Float = 1.0f,
    @get:DoNotStrip open var x: Float = 0.0f,
    @get:DoNotStrip open var y: Float = 0.0f,
    @get:DoNotStrip open var z: Float = 0.0f,
) {
  /**
   * Angles are in degrees. Each angle is halved before cos and sin because a quaternion encodes
   * half the rotation angle. All zeros give (1, 0, 0, 0), and pitch 90 alone gives w = x = cos 45°
   * ≈ 0.7071.
   */
  @DoNotStrip
  constructor(pitch: Float, yaw: Float, roll: Float) : this() {
    val cp: Float = cos(Math.toRadians(pitch.toDouble() * 0.5)).toFloat()
    val sp: Float = sin(Math.toRadians(pitch.toDouble() * 0.5)).toFloat()
    val cy: Float = cos(Math.toRadians(yaw.toDouble() * 0.5)).toFloat()
    val sy: Float = sin(Math.toRadians(yaw.toDouble() * 0.5)).toFloat()
    val cr: Float = cos(Math.toRadians(roll.toDouble() * 0.5)).toFloat()
    val sr: Float = sin(Math.toRadians(roll.toDouble() * 0.5)).toFloat()
    w = cp * cy * cr + sp * sy * sr
    x = sp * cy * cr - cp * sy * sr
    y = cp * sy * cr + sp * cy * sr
    z = cp * cy * sr - sp * sy * cr
  }

  /**
   * Negates every component. -q describes the same rotation as q, which slerp relies on when it
   * flips to the shorter arc.
   */
  operator fun unaryMinus(): Quaternion = Quaternion(-w, -x, -y, -z)

  /**
   * Hamilton product, which is not commutative. With vector rotation as in times(Vector3), (a * b)
   * * v rotates v by b first and then by a.
   */
  operator fun times(q: Quaternion): Quaternion {
    val p: Quaternion = this
    return Quaternion(
        -p.x * q.x - p.y * q.y - p.z * q.z + p.w * q.w,
        p.x * q.w + p.y * q.z - p.z * q.y + p.w * q.x,
        -p.x * q.z + p.y * q.w + p.z * q.x + p.w * q.y,
        p.x * q.y - p.y * q.x + p.z * q.w + p.w * q.z)
  }

  /**
   * Computes q * (0, v) into ix..iw, then multiplies by the conjugate, whose negated x, y and z
   * appear inline. The result is a pure rotation only for unit q; otherwise it is also scaled by
   * norm(). Example: (0.7071, 0, 0.7071, 0), which is 90 degrees about Y, maps (0, 0, 1) to about
   * (1, 0, 0).
   */
  operator fun times(v: Vector3): Vector3 {
    val q: Quaternion = this
    val ix: Float = q.w * v.x + q.y * v.z - q.z * v.y
    val iy: Float = q.w * v.y + q.z * v.x - q.x * v.z
    val iz: Float = q.w * v.z + q.x * v.y - q.y * v.x
    val iw: Float = -q.x * v.x - q.y * v.y - q.z * v.z
    return Vector3(
        ix * q.w + iw * -q.x + iy * -q.z - iz * -q.y,
        iy * q.w + iw * -q.y + iz * -q.x - ix * -q.z,
        iz * q.w + iw * -q.z + ix * -q.y - iy * -q.x)
  }

  /**
   * Compares components exactly with no tolerance, so q and -q are unequal even though they rotate
   * alike. isWithinAngle is the tolerant comparison.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Quaternion) return false

    return x == other.x && y == other.y && z == other.z && w == other.w
  }

  override fun hashCode(): Int {
    var result = (x + 0.0f).hashCode()
    result = 31 * result + (y + 0.0f).hashCode()
    result = 31 * result + (z + 0.0f).hashCode()
    result = 31 * result + (w + 0.0f).hashCode()
    return result
  }

  /**
   * Destructuring yields x, y, z, w, not the constructor's w, x, y, z order, so in val (a, b, c,
   * d) = q the value d is w.
   */
  operator fun component1(): Float = x

  operator fun component2(): Float = y

  operator fun component3(): Float = z

  operator fun component4(): Float = w

  fun copy(): Quaternion = Quaternion(w, x, y, z)

  /**
   * Normalized linear interpolation between two quaternions. Faster than `slerp` but does not
   * provide constant angular velocity.
   *
   * @param dest - the quaternion to interpolate towards.
   * @param ratio - the value to interpolate by.
   * @return the new interpolated quaternion.
   */
  fun nlerp(dest: Quaternion, ratio: Float): Quaternion {
    // Blends component by component without flipping dest's sign, so when the dot product is
    // negative the path takes the longer arc; slerp applies that flip before calling in. If the
    // blend is all zeros, as for dest = -this at ratio 0.5, normalize produces NaN components.
    val r = Quaternion(
        w + ratio * (dest.w - w),
        x + ratio * (dest.x - x),
        y + ratio * (dest.y - y),
        z + ratio * (dest.z - z)
    )
    return r.normalize()
  }

  /**
   * Spherical linear interpolation between two quaternions. Provides constant angular velocity;
   * falls back to `nlerp` when the quaternions are nearly identical.
   *
   * @param dest - the quaternion to interpolate towards.
   * @param ratio - the value to interpolate by.
   * @return the new interpolated quaternion.
   */
  fun slerp(dest: Quaternion, ratio: Float): Quaternion {
    // flip records whether dest's contribution is negated to stay on the shorter arc. After this
    // step, dot holds the non-negative cosine of the angle between the two 4D vectors.
    var flip = 1f
    var dot = this dot dest
    if (dot < 0.0f) {
      flip = -1f
      dot = -dot
    }
    // As dot nears 1, theta nears 0 and dividing by sin(theta) would blow up, so nearly equal
    // inputs fall back to nlerp. In that case this is negated instead of dest when a flip was
    // needed.
    if (dot > 0.9999f) {
      return (if (flip > 0.0f) this else -this).nlerp(dest, ratio)
    }

    // The weights are sin((1 - t)θ)/sinθ and sin(tθ)/sinθ, computed in Double. At ratio 0, b is 0
    // and the result is this; at ratio 1 it is flip * dest. Example: dot 0.5 gives θ = 60°, and
    // ratio 0.5 gives a and b each equal to sin 30° / sin 60°, about 0.577.
    val lerpd = ratio.toDouble()
    val theta = acos(dot.toDouble())
    val scale1 = sin(theta).toFloat()
    val a = sin((1.0 - lerpd) * theta).toFloat()
    val b = sin(lerpd * theta).toFloat()

    return Quaternion(
        (w * a + dest.w * flip * b) / scale1,
        (x * a + dest.x * flip * b) / scale1,
        (y * a + dest.y * flip * b) / scale1,
        (z * a + dest.z * flip * b) / scale1)
  }

  /**
   * Receives the squared length from normalize, so the result is 1 / length; an input of 0 gives
   * Infinity.
   */
  private fun invSqrt(x: Float): Float {
    return 1f / sqrt(x)
  }

  /**
   * The quaternion magnitude squared. This function avoids the square root.
   *
   * @return The squared magnitude of the quaternion.
   */
  fun norm(): Float {
    // Equals 1 for a unit quaternion. inverse divides by this value, and normalize takes its
    // inverse square root.
    return w * w + x * x + y * y + z * z
  }

  /**
   * Calculates the dot product of this quaternion along with another.
   *
   * @param other The quaternion to get the dot product with.
   * @return The dot product.
   */
  infix fun dot(other: Quaternion): Float {
    // For unit quaternions this is the cosine of half the angle of the relative rotation. Its sign
    // only tells which of q and -q is nearer, which is why slerp and isWithinAngle handle negative
    // values.
    return w * other.w + x * other.x + y * other.y + z * other.z
  }

  /** Returns the conjugate of this quaternion. */
  fun conjugate(): Quaternion {
    // Negating the vector part reverses the rotation. For unit quaternions this equals inverse()
    // without the division.
    val transform = this
    return Quaternion(transform.w, -transform.x, -transform.y, -transform.z)
  }

  /**
   * Gets the inverse of the quaternion.
   *
   * @return The inverted quaternion.
   */
  fun inverse(): Quaternion {
    val transform = this
    // The conjugate divided by the squared length, so q * q.inverse() is the identity for any
    // nonzero q. A zero quaternion gives non-finite components.
    val dp =
        transform.x * transform.x +
            transform.y * transform.y +
            transform.z * transform.z +
            transform.w * transform.w
    return Quaternion(transform.w / dp, -transform.x / dp, -transform.y / dp, -transform.z / dp)
  }

  /** Normalize this quaternion. */
  fun normalize(): Quaternion {
    // Returns a new unit quaternion and leaves this one unchanged, so callers must use the return
    // value.
    val n = invSqrt(norm())
    return Quaternion(w * n, x * n, y * n, z * n)
  }

  /** Convert a quaternion to a Vector4. */
  fun toVector4(): Vector4 {
    // Passes the components in w, x, y, z order, the same order as this class's constructor.
    return Vector4(w, x, y, z)
  }

  /** Convert a quaternion to a rotation matrix. */
  fun toRotationMatrix44(): Matrix44 {
    // The doubled products give the standard unit-quaternion rotation matrix. Each group of four
    // arguments below holds the image of one axis (x, then y, then z) followed by 0, and the last
    // group is (0, 0, 0, 1). This is the same per-axis row layout that fromRotationMatrix reads.
    // The 1 - (...) diagonal terms assume unit length; the identity quaternion gives the identity
    // matrix.
    val x2 = x * 2.0f
    val y2 = y * 2.0f
    val z2 = z * 2.0f
    val wx2 = w * x2
    val wy2 = w * y2
    val wz2 = w * z2
    val xx2 = x * x2
    val xy2 = x * y2
    val xz2 = x * z2
    val yy2 = y * y2
    val yz2 = y * z2
    val zz2 = z * z2

    return Matrix44(
        1f - (yy2 + zz2),
        (xy2 + wz2),
        (xz2 - wy2),
        0f,
        (xy2 - wz2),
        1f - (xx2 + zz2),
        (yz2 + wx2),
        0f,
        (xz2 + wy2),
        (yz2 - wx2),
        1f - (xx2 + yy2),
        0f,
        0f,
        0f,
        0f,
        1f)
  }

  /**
   * Convert a quaternion to a euler angles.
   *
   * @return euler angles (x, y, z) = (pitch, yaw, roll) given in degrees
   */
  fun toEuler(): Vector3 {
    // Works in Double to limit rounding in the products and trig calls, then narrows each result
    // to Float degrees.
    val transform = this
    val x: Double = transform.x.toDouble()
    val y: Double = transform.y.toDouble()
    val z: Double = transform.z.toDouble()
    val w: Double = transform.w.toDouble()
    // pitch (x-axis rotation)
    val sinr_cosp: Double = 2 * (w * x + y * z)
    val cosr_cosp: Double = 1 - 2 * (x * x + y * y)
    val pitch = (Math.toDegrees(atan2(sinr_cosp, cosr_cosp))).toFloat()

    // yaw (y-axis rotation)
    val sinp_1: Double = 2 * (w * y - x * z)
    // Computes asin(sinp_1) as 2·atan2(√(1+s), √(1−s)) − π/2. The max(…, 0) keeps sqrt defined
    // when rounding pushes s slightly past ±1, so yaw clamps to ±90° instead of becoming NaN.
    // Example: s = 0 gives atan2(1, 1) = π/4 and yaw 0; s = 1 gives π/2 and yaw 90.
    val sinp: Double = sqrt(max(1 + sinp_1, 0.0))
    val cosp: Double = sqrt(max(1 - sinp_1, 0.0))
    val yaw = (Math.toDegrees(2 * atan2(sinp, cosp) - Math.PI / 2)).toFloat()

    // roll (z-axis rotation)
    val siny_cosp: Double = 2 * (w * z + x * y)
    val cosy_cosp: Double = 1 - 2 * (y * y + z * z)
    val roll = (Math.toDegrees(atan2(siny_cosp, cosy_cosp))).toFloat()

    return Vector3(pitch, yaw, roll)
  }

  /**
   * Keeps only w and y and rescales them to unit length, so the result is always a rotation about
   * the Y axis. A pure Y rotation comes back unchanged. If w and y are both zero, as for a
   * 180-degree turn about X, len is 0 and the components are NaN.
   */
  fun removePitchAndRoll(): Quaternion {
    val len = sqrt(w.pow(2f) + this.y.pow(2f))
    return Quaternion(w / len, 0f, this.y / len, 0f)
  }

  /**
   * Prints in w, x, y, z order.
   */
  override fun toString(): String {
    return "($w, $x, $y, $z)"
  }

  /**
   * Returns true if two rotations are within a given angle of each other.
   *
   * Uses the dot product; rotations count as within range when their angle is <= the threshold.
   *
   * @param angleRadians Angle threshold in radians
   */
  fun isWithinAngle(other: Quaternion, angleRadians: Float): Boolean {
    // abs treats q and -q as the same rotation, and the clamp keeps acos defined when rounding
    // lifts the dot slightly above 1. The factor 2 turns the half-angle back into the full angle.
    // Identical inputs give 0, and rotations 90 degrees apart give a dot of about 0.7071 and an
    // angle of π/2. Both inputs should be unit length.
    val dotProduct = abs(this dot other).coerceIn(0f, 1f)
    val angle = 2f * acos(dotProduct)
    return angle <= angleRadians
  }

  /** Returns true if two rotations are within [angleDegrees] degrees of each other. */
  fun isWithinAngleDegrees(other: Quaternion, angleDegrees: Float): Boolean {
    // Converts degrees to radians in Double before narrowing to Float.
    return isWithinAngle(other, Math.toRadians(angleDegrees.toDouble()).toFloat())
  }

  companion object {
    private const val EPSILON = 1E-5f

    /**
     * One generator shared by every getRandomQuat call; it is unseeded, so the sequence differs
     * between runs.
     */
    private val rnd_: Random = Random()

    /**
     * Creates a quaternion that represents a rotation from looking straight ahead (+Z axis) to
     * looking in the specified direction.
     *
     * @param dirX Direction x coordinate
     * @param dirY Direction y coordinate
     * @param dirZ Direction z coordinate
     * @param upX Up vector x coordinate
     * @param upY Up vector y coordinate
     * @param upZ Up vector z coordinate
     * @return Quaternion that represents the rotation
     */
    @JvmStatic
    @JvmOverloads
    fun fromDirection(
        dirX: Float,
        dirY: Float,
        dirZ: Float,
        upX: Float = 0.0f,
        upY: Float = 1.0f,
        upZ: Float = 0.0f,
    ): Quaternion {
      // A direction shorter than 1e-5 has no usable heading, so the identity is returned.
      val flen = sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ)
      if (flen < EPSILON) {
        return Quaternion()
      }

      val fxi = dirX / flen
      val fyi = dirY / flen
      val fzi = dirZ / flen

      // right = up × forward. With the default up (0, 1, 0) and direction (0, 0, 1), this is (1,
      // 0, 0), the rows below form the identity matrix and the result is the identity quaternion.
      val rx = upY * fzi - upZ * fyi
      val ry = upZ * fxi - upX * fzi
      val rz = upX * fyi - upY * fxi

      val rlenSq = rx * rx + ry * ry + rz * rz
      val rxi: Float
      val ryi: Float
      val rzi: Float
      // rlenSq is a squared length, so this branch runs when |up × forward| is below about 0.0032,
      // that is, when up is nearly parallel to the direction or nearly zero.
      if (rlenSq < EPSILON) {
        // direction is parallel to up: pick an axis that is not parallel to the direction
        val ax = if (abs(fyi) < 0.9f) 0.0f else 1.0f
        val ay = if (abs(fyi) < 0.9f) 1.0f else 0.0f
        val az = 0.0f
        val rx2 = ay * fzi - az * fyi
        val ry2 = az * fxi - ax * fzi
        val rz2 = ax * fyi - ay * fxi
        val rlen2 = sqrt(rx2 * rx2 + ry2 * ry2 + rz2 * rz2)
        if (rlen2 < EPSILON) {
          return Quaternion() // degenerate
        }
        val inv = 1f / rlen2
        rxi = rx2 * inv
        ryi = ry2 * inv
        rzi = rz2 * inv
      } else {
        val inv = 1f / sqrt(maxOf(EPSILON, rlenSq))
        rxi = rx * inv
        ryi = ry * inv
        rzi = rz * inv
      }

      // The corrected up is forward × right, which is perpendicular to both. The three rows
      // therefore form an orthonormal basis even when the supplied up was not perpendicular or not
      // unit length.
      val upx = fyi * rzi - fzi * ryi
      val upy = fzi * rxi - fxi * rzi
      val upz = fxi * ryi - fyi * rxi

      // Rows are the rotated right, up and forward axes, the layout fromRotationMatrix expects.
      return fromRotationMatrix(
          arrayOf(floatArrayOf(rxi, ryi, rzi), floatArrayOf(upx, upy, upz), floatArrayOf(fxi, fyi, fzi))
      )
    }

    /**
     * Creates a quaternion that represents a rotation from looking straight ahead (+Z axis) to
     * looking in the specified direction.
     *
     * @param direction Vector3 representation of the direction
     * @param up Vector3 representation of the up vector
     * @return Quaternion that represents the rotation
     */
    @JvmStatic
    @JvmOverloads
    fun fromDirection(direction: Vector3, up: Vector3 = Vector3.Up): Quaternion {
      return fromDirection(direction.x, direction.y, direction.z, up.x, up.y, up.z)
    }

    /**
     * Creates quaternion from an axis and angle.
     *
     * @param axis The axis to rotate about.
     * @param angleDegrees The angle to rotate about the axis (in degrees).
     */
    fun fromAxisAngle(axis: Vector3, angleDegrees: Float): Quaternion {
      // The half angle is used because the quaternion stores cos and sin of half the rotation.
      // Example: axis (0, 1, 0) with 90 degrees gives about (0.7071, 0, 0.7071, 0).
      val q = axis.normalize()
      val angle = Math.toRadians(angleDegrees.toDouble() / 2.0)
      val halfSinAngle = sin(angle).toFloat()
      val halfCosAngle = cos(angle).toFloat()

      return Quaternion(halfCosAngle, q.x * halfSinAngle, q.y * halfSinAngle, q.z * halfSinAngle)
    }

    /**
     * Creates quaternion from an axis and angle.
     *
     * @param axis The axis to rotate about.
     * @param angleRadians The angle to rotate about the axis (in radians).
     */
    fun fromAxisAngleRadians(axis: Vector3, angleRadians: Float): Quaternion {
      val q = axis.normalize()
      // Same as fromAxisAngle, except the angle is already in radians and the half-angle sin and
      // cos are taken in Float precision.
      val halfSinAngle = sin(angleRadians / 2.0f)
      val halfCosAngle = cos(angleRadians / 2.0f)

      return Quaternion(halfCosAngle, q.x * halfSinAngle, q.y * halfSinAngle, q.z * halfSinAngle)
    }

    /**
     * Creates quaternion from euler angles.
     *
     * @param pitch The euler pitch angle in degrees
     * @param yaw The euler yaw angle in degrees
     * @param roll The euler roll angle in degrees
     */
    fun fromEuler(pitch: Float, yaw: Float, roll: Float): Quaternion =
        Quaternion(pitch, yaw, roll)

    /**
     * Creates quaternion from euler angles.
     *
     * @param euler `Vector3D(pitchDegrees, yawDegrees, rollDegrees)`
     */
    fun fromEuler(euler: Vector3): Quaternion =
        Quaternion(euler.x, euler.y, euler.z)

    /**
     * Creates quaternion from two vectors
     *
     * @param from The first vector
     * @param to The second vector
     */
    fun fromTwoVectors(from: Vector3, to: Vector3): Quaternion {
      // Both inputs are normalized, so only their directions matter.
      val u = from.normalize()
      val v = to.normalize()

      val dot = u.x * v.x + u.y * v.y + u.z * v.z
      // Nearly identical directions give the identity. Nearly opposite ones have no unique axis.
      // An axis perpendicular to u is built from the right axis, or from the up axis when u lies
      // along right, and w = 0 encodes a 180-degree turn about it.
      if (dot > 0.999999f) {
        return Quaternion(1.0f, 0.0f, 0.0f, 0.0f)
      } else if (dot < -0.999999f) {
        var axis = Vector3.Right.cross(u)
        if (axis.x * axis.x + axis.y * axis.y + axis.z * axis.z < 1e-6f) {
          axis = Vector3.Up.cross(u)
        }
        axis = axis.normalize()
        return Quaternion(0.0f, axis.x, axis.y, axis.z)
      }

      // (1 + cos θ, sin θ · n) points the same way as (cos θ/2, sin θ/2 · n), so normalizing
      // yields the rotation without any trig calls. Example: from (1, 0, 0) to (0, 1, 0) gives (1,
      // 0, 0, 1), which normalizes to (0.7071, 0, 0, 0.7071), 90 degrees about Z.
      val axis = u.cross(v)
      val uLengthSq = u.x * u.x + u.y * u.y + u.z * u.z
      val vLengthSq = v.x * v.x + v.y * v.y + v.z * v.z
      val w = dot + sqrt(uLengthSq * vLengthSq)
      val q = Quaternion(w, axis.x, axis.y, axis.z)
      return q.normalize()
    }

    /**
     * Creates quaternion from a rotation matrix.
     *
     * @param matrix 3x3 rotation matrix (row-major order)
     */
    fun fromRotationMatrix(matrix: Array<FloatArray>): Quaternion {
      // Expects row i to hold the rotated i-th axis, as fromDirection and lookRotation build it.
      // When the trace is not positive, the branch for the largest diagonal entry is taken. This
      // keeps the square root's argument well above zero and sInv bounded. Example: the identity
      // has trace 3, so s = 2, w = 1 and x = y = z = 0.
      val trace = matrix[0][0] + matrix[1][1] + matrix[2][2]
      return if (trace > 0) {
        val s = sqrt(1.0f + trace)
        val w = 0.5f * s
        val sInv = 0.5f / s
        val x = (matrix[1][2] - matrix[2][1]) * sInv
        val y = (matrix[2][0] - matrix[0][2]) * sInv
        val z = (matrix[0][1] - matrix[1][0]) * sInv
        Quaternion(w, x, y, z)
      } else if (matrix[0][0] >= matrix[1][1] && matrix[0][0] >= matrix[2][2]) {
        // Example: a 180-degree turn about X has diagonal (1, -1, -1) and trace -1, lands here
        // with s = 2, and gives (0, 1, 0, 0).
        val s = sqrt(1.0f + matrix[0][0] - matrix[1][1] - matrix[2][2])
        val sInv = 0.5f / s
        val w = (matrix[1][2] - matrix[2][1]) * sInv
        val x = 0.5f * s
        val y = (matrix[0][1] + matrix[1][0]) * sInv
        val z = (matrix[0][2] + matrix[2][0]) * sInv
        Quaternion(w, x, y, z)
      } else if (matrix[1][1] > matrix[2][2]) {
        val s = sqrt(1.0f + matrix[1][1] - matrix[0][0] - matrix[2][2])
        val sInv = 0.5f / s
        val w = (matrix[2][0] - matrix[0][2]) * sInv
        val x = (matrix[0][1] + matrix[1][0]) * sInv
        val y = 0.5f * s
        val z = (matrix[1][2] + matrix[2][1]) * sInv
        Quaternion(w, x, y, z)
      } else {
        val s = sqrt(1.0f + matrix[2][2] - matrix[0][0] - matrix[1][1])
        val sInv = 0.5f / s
        val w = (matrix[0][1] - matrix[1][0]) * sInv
        val x = (matrix[0][2] + matrix[2][0]) * sInv
        val y = (matrix[1][2] + matrix[2][1]) * sInv
        val z = 0.5f * s
        Quaternion(w, x, y, z)
      }
    }

    /**
     * Creates a quaternion that represents a rotation from looking straight ahead to looking in the
     * [forward] direction.
     *
     * This calculates a rotation purely in terms of the forward and up vectors, resulting in a
     * roll-free rotation. If the forward vector is parallel to the up vector the result is an
     * invalid quaternion.
     *
     * @param forward the direction to look towards given in right-handed coordinates with +Y up
     * @param lookUp the upward direction typically given by Vector3.Up
     * @return the resulting quaternion such that q * Vector3.Forward = forward and q * Vector3.Up = up
     */
    fun lookRotation(forward: Vector3, lookUp: Vector3 = Vector3.Up): Quaternion {
      // Uses the same row layout as fromDirection, with lookUp × forward as the right axis, but
      // without the zero-length or parallel-vector fallbacks.
      val fwd = forward.normalize()
      val right = lookUp.cross(fwd).normalize()
      val newUp = fwd.cross(right).normalize()

      return fromRotationMatrix(
          arrayOf(
              floatArrayOf(right.x, right.y, right.z),
              floatArrayOf(newUp.x, newUp.y, newUp.z),
              floatArrayOf(fwd.x, fwd.y, fwd.z)))
    }

    /**
     * Creates a quaternion that represents a rotation from looking straight ahead (+Z axis) to
     * looking in the [forward] direction around the Y axis only.
     *
     * The Y component of [forward] is ignored so that "up" stays +Y. If the forward direction is
     * parallel to up an invalid quaternion is returned.
     *
     * @param forward the direction to rotate towards
     * @return the resulting quaternion such that q * Vector3.Forward = forward and q * Vector3.Up = up
     */
    fun lookRotationAroundY(forward: Vector3): Quaternion {
      val up = Vector3.Up
      // Dropping Y before normalizing keeps the result a pure rotation about Y, with up staying
      // exactly the second row.
      val fwd = Vector3(forward.x, 0f, forward.z).normalize()
      val right = up.cross(fwd).setY(0f).normalize()

      return fromRotationMatrix(
          arrayOf(
              floatArrayOf(right.x, right.y, right.z),
              floatArrayOf(up.x, up.y, up.z),
              floatArrayOf(fwd.x, fwd.y, fwd.z)))
    }

    /**
     * Get a uniformly distributed random unit quaternion, built from two points sampled by
     * rejection inside the unit disk.
     *
     * @return The randomly generated quaternion.
     */
    @JvmStatic
    fun getRandomQuat(): Quaternion {
      var x: Float
      var y: Float
      var z: Float
      // Rejection sampling: each loop draws points in the square [-1, 1]² until one falls inside
      // the unit disk, which accepts about π/4, roughly 79%, of tries.
      do {
        x = rnd_.nextFloat() * 2f - 1f
        y = rnd_.nextFloat() * 2f - 1f
        z = x * x + y * y
      } while (z > 1f)

      var u: Float
      var v: Float
      var w: Float
      do {
        u = rnd_.nextFloat() * 2f - 1f
        v = rnd_.nextFloat() * 2f - 1f
        w = u * u + v * v
      } while (w > 1f)

      // x² + y² = z and (s·v)² + (s·u)² = s²·w = 1 − z, so the squares of the four components sum
      // to 1. s must be computed before w and z are reused to hold the final components.
      val s = sqrt((1f - z) / w)
      w = s * v
      z = s * u

      // Kotlin assert runs only when JVM assertions are enabled; otherwise this check is skipped.
      assert(abs(sqrt(x * x + y * y + z * z + w * w) - 1f) < 1e-4f)
      return Quaternion(w, x, y, z)
    }
  }
}
