/*
 * Two-component float vector whose arithmetic methods and operators always return new instances,
 * while setX and setY mutate in place and return the same object for chaining. The operators only
 * forward to the named methods, so any change to the maths belongs in those methods.
 */
package com.meta.spatial.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** Vector2(x, y) A two-dimensional vector. This class represents a physical entity in space. */
@DoNotStrip
open class Vector2(@get:DoNotStrip open var x: Float = 0f, @get:DoNotStrip open var y: Float = 0f) {
  /** Convenience constructor to set all of the vector's components to the same value. */
  @DoNotStrip constructor(v: Float) : this(v, v)

  fun setX(x: Float): Vector2 {
    this.x = x
    return this
  }

  fun setY(y: Float): Vector2 {
    this.y = y
    return this
  }

  operator fun plus(v: Vector2): Vector2 = add(v)

  operator fun minus(v: Vector2): Vector2 = sub(v)

  operator fun times(v: Vector2): Vector2 = multiply(v)

  operator fun unaryMinus(): Vector2 = negate()

  operator fun times(v: Float): Vector2 = multiply(v)

  operator fun div(v: Float): Vector2 = divide(v)

  fun add(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

  fun sub(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

  fun multiply(v: Vector2): Vector2 = Vector2(x * v.x, y * v.y)

  fun multiply(v: Float): Vector2 = Vector2(x * v, y * v)

  fun divide(v: Float): Vector2 = Vector2(x / v, y / v)

  fun dot(v: Vector2): Float {
    return x * v.x + y * v.y
  }

  fun negate(): Vector2 = Vector2(-x, -y)

  /**
   * Returns the z part of the 3D cross product of the two vectors taken with zero z; it is
   * positive when other lies counterclockwise, e.g. (1,0) cross (0,1) gives 1*1 - 0*0 = 1.
   */
  fun cross(other: Vector2): Float {
    val crossZ = x * other.y - y * other.x
    return crossZ
  }

  fun length(): Float {
    return sqrt(x * x + y * y)
  }

  fun normalize(): Vector2 {
    val length = length()
    // A zero vector has no direction, so a new zero vector is returned instead of dividing by
    // zero.
    if (length == 0f) {
      return Vector2(0f, 0f)
    }
    return Vector2(x / length, y / length)
  }

  override fun toString(): String {
    return "($x, $y)"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector2) return false

    return x == other.x && y == other.y
  }

  /**
   * Combines the x and y hashes with multiplier 31, the same scheme Vector3 uses.
   */
  override fun hashCode(): Int {
    var result = x.hashCode()
    result = 31 * result + y.hashCode()
    return result
  }

  operator fun component1(): Float = x

  operator fun component2(): Float = y

  fun copy(): Vector2 = Vector2(x, y)

  /** Linear interpolation between the vector [this] and the [dest] by [ratio]. */
  fun lerp(dest: Vector2, ratio: Float): Vector2 {
    // The ratio is not clamped: from (0,0) to (10,20), a ratio of 0.25 gives (2.5,5) and a ratio
    // of 2 extrapolates to (20,40).
    return Vector2(x + (dest.x - x) * ratio, y + (dest.y - y) * ratio)
  }

  fun distanceTo(v: Vector2): Float {
    return sqrt((v.x - x).pow(2f) + (v.y - y).pow(2f))
  }

  fun max(v: Vector2): Vector2 {
    return Vector2(max(x, v.x), max(y, v.y))
  }

  fun min(v: Vector2): Vector2 {
    return Vector2(min(x, v.x), min(y, v.y))
  }
}
