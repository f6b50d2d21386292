/*
 * Three-component float vector that mirrors Vector2: arithmetic and operators always produce new
 * instances, the setters mutate and return this, and the companion holds the axis directions of a
 * right-handed frame. It adds a color constructor, the full cross product, an angle in degrees and
 * a squared-distance range test.
 */
package com.meta.spatial.core

import android.graphics.Color
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Vector3(x, y, z) A three-dimensional vector. This class represents a physical entity in
 * space.
 */
@DoNotStrip
open class Vector3(
    @get:DoNotStrip open var x: Float,
    @get:DoNotStrip open var y: Float,
    @get:DoNotStrip open var z: Float
) {
  /** Convenience constructor to set all of the vector's components to the same value. */
  @DoNotStrip constructor(v: Float) : this(v, v, v)

  /** Creates a Vector3 from a color. */
  @DoNotStrip constructor(c: Color) : this(c.red(), c.green(), c.blue())

  fun setX(x: Float): Vector3 {
    this.x = x
    return this
  }

  fun setY(y: Float): Vector3 {
    this.y = y
    return this
  }

  fun setZ(z: Float): Vector3 {
    this.z = z
    return this
  }

  operator fun plus(v: Vector3): Vector3 = add(v)

  operator fun minus(v: Vector3): Vector3 = sub(v)

  operator fun times(v: Vector3): Vector3 = multiply(v)

  operator fun unaryMinus(): Vector3 = negate()

  operator fun times(v: Float): Vector3 = multiply(v)

  operator fun div(v: Float): Vector3 = divide(v)

  fun add(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

  fun sub(v: Vector3): Vector3 = Vector3(x - v.x, y - v.y, z - v.z)

  fun multiply(v: Vector3): Vector3 = Vector3(x * v.x, y * v.y, z * v.z)

  fun multiply(v: Float): Vector3 = Vector3(x * v, y * v, z * v)

  fun divide(v: Float): Vector3 = Vector3(x / v, y / v, z / v)

  fun dot(v: Vector3): Float {
    return x * v.x + y * v.y + z * v.z
  }

  fun negate(): Vector3 = Vector3(-x, -y, -z)

  /**
   * Right-handed cross product: Right cross Up gives (0*0 - 0*1, 0*0 - 1*0, 1*1 - 0*0) = (0, 0,
   * 1), which is Forward.
   */
  fun cross(other: Vector3): Vector3 {
    val crossX = y * other.z - z * other.y
    val crossY = z * other.x - x * other.z
    val crossZ = x * other.y - y * other.x
    return Vector3(crossX, crossY, crossZ)
  }

  fun length(): Float {
    return sqrt(x * x + y * y + z * z)
  }

  fun normalize(): Vector3 {
    val length = length()
    // Uses the same zero-length guard as Vector2: a new zero vector comes back instead of
    // components divided by zero.
    if (length == 0f) {
      return Vector3(0f, 0f, 0f)
    }
    return Vector3(x / length, y / length, z / length)
  }

  override fun toString(): String {
    return "($x, $y, $z)"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector3) return false

    return x == other.x && y == other.y && z == other.z
  }

  /**
   * The same 31-multiplier hash chain as Vector2, extended with z.
   */
  override fun hashCode(): Int {
    var result = x.hashCode()
    result = 31 * result + y.hashCode()
    result = 31 * result + z.hashCode()
    return result
  }

  operator fun component1(): Float = x

  operator fun component2(): Float = y

  operator fun component3(): Float = z

  fun copy(): Vector3 = Vector3(x, y, z)

  /** Linear interpolation between the vector [this] and the [dest] by [ratio]. */
  fun lerp(dest: Vector3, ratio: Float): Vector3 {
    // Unclamped like Vector2.lerp: a ratio of 0 gives this vector's values and a ratio of 1 gives
    // dest's values, always in a new vector.
    return Vector3(
        x + (dest.x - x) * ratio,
        y + (dest.y - y) * ratio,
        z + (dest.z - z) * ratio,
    )
  }

  fun distanceTo(v: Vector3): Float {
    return sqrt((v.x - x).pow(2f) + (v.y - y).pow(2f) + (v.z - z).pow(2f))
  }

  fun angleBetweenDegrees(v: Vector3): Float {
    // Takes the cosine of the angle as the dot product over the product of the lengths; for Right
    // and Up this is 0, and acos(0) converts to 90 degrees.
    val dotProduct = (x * v.x + y * v.y + z * v.z) / (this.length() * v.length())
    // Clamp to prevent NaN results from floating-point errors
    val clamped = dotProduct.coerceIn(-1f, 1f)
    return Math.toDegrees(acos(clamped.toDouble())).toFloat()
  }

  /** Returns the maximum of the two vectors component-wise. */
  fun max(v: Vector3): Vector3 {
    return Vector3(max(x, v.x), max(y, v.y), max(z, v.z))
  }

  /** Returns the minimum of the two vectors component-wise. */
  fun min(v: Vector3): Vector3 {
    return Vector3(min(x, v.x), min(y, v.y), min(z, v.z))
  }

  /**
   * Checks if the distance between this vector and another vector is within the given distance.
   * Uses squared distance to avoid expensive sqrt calculation.
   */
  fun isWithinDistance(other: Vector3, distance: Float): Boolean {
    val dx = this.x - other.x
    val dy = this.y - other.y
    val dz = this.z - other.z
    val distanceSquared = dx * dx + dy * dy + dz * dz
    // Compares squares, so the result matches distanceTo(other) <= distance for a non-negative
    // distance. A gap of (1,1,1) squares to 3, which is inside a distance of 2, whose square is 4.
    return distanceSquared <= distance * distance
  }

  /**
   * These are single shared instances with mutable fields, so calling setX on one changes it for
   * every user; call copy() before mutating.
   */
  companion object {
    /** Right-handed system, positive x represents right. */
    val Right = Vector3(1f, 0f, 0f)

    /** Right-handed system, positive y represents up. */
    val Up = Vector3(0f, 1f, 0f)

    /** Right-handed system, inside of monitor is negative z, outside is positive z. */
    val Forward = Vector3(0f, 0f, 1f)
  }
}
