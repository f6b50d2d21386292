/*
 * A four-component float vector whose arithmetic methods and operators always return new
 * instances, while setX through setW and the open properties change it in place. The properties
 * are open so subclasses can act on each write. equals compares by value, so a subclass instance
 * equals a plain Vector4 with the same components.
 */
package com.meta.spatial.core

@DoNotStrip
public open class Vector4(
    @DoNotStrip @get:DoNotStrip open var x: Float,
    @DoNotStrip @get:DoNotStrip open var y: Float,
    @DoNotStrip @get:DoNotStrip open var z: Float,
    @DoNotStrip @get:DoNotStrip open var w: Float,
) {
  /**
   * Fills all four components with v, so Vector4(2f) is (2, 2, 2, 2).
   */
  @DoNotStrip
  public constructor(v: Float) : this(v, v, v, v)

  public operator fun plus(v: Vector4): Vector4 = add(v)

  public operator fun minus(v: Vector4): Vector4 = sub(v)

  public operator fun times(v: Vector4): Vector4 = multiply(v)

  public operator fun unaryMinus(): Vector4 = negate()

  public operator fun times(v: Float): Vector4 = multiply(v)

  public operator fun div(v: Float): Vector4 = divide(v)

  public fun add(v: Vector4): Vector4 = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)

  public fun sub(v: Vector4): Vector4 = Vector4(x - v.x, y - v.y, z - v.z, w - v.w)

  public fun multiply(v: Vector4): Vector4 = Vector4(x * v.x, y * v.y, z * v.z, w * v.w)

  public fun multiply(v: Float): Vector4 = Vector4(x * v, y * v, z * v, w * v)

  public fun divide(v: Float): Vector4 = Vector4(x / v, y / v, z / v, w / v)

  public fun dot(v: Vector4): Float = x * v.x + y * v.y + z * v.z + w * v.w

  public fun negate(): Vector4 = Vector4(-x, -y, -z, -w)

  public fun length(): Float = Math.sqrt((x * x + y * y + z * z + w * w).toDouble()).toFloat()

  /**
   * A zero-length vector returns the zero vector instead of dividing by zero. For example, (3, 0,
   * 4, 0) has length 5 and normalizes to (0.6, 0, 0.8, 0).
   */
  public fun normalize(): Vector4 {
    val length = this.length()
    if (length == 0f) {
      return Vector4(0f, 0f, 0f, 0f)
    }
    return Vector4(x / length, y / length, z / length, w / length)
  }

  /**
   * Changes this vector and returns it so calls can be chained, as in v.setX(1f).setY(2f).
   */
  public fun setX(x: Float): Vector4 {
    this.x = x
    return this
  }

  public fun setY(y: Float): Vector4 {
    this.y = y
    return this
  }

  public fun setZ(z: Float): Vector4 {
    this.z = z
    return this
  }

  public fun setW(w: Float): Vector4 {
    this.w = w
    return this
  }

  override fun toString(): String = "(" + x + ", " + y + ", " + z + ", " + w + ")"

  /**
   * Float == on non-null floats follows IEEE rules: 0f equals -0f, and NaN is never equal, so a
   * vector holding NaN equals only itself through the identity check.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector4) return false
    return x == other.x && y == other.y && z == other.z && w == other.w
  }

  override fun hashCode(): Int =
      (((x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()) * 31 + w.hashCode())

  public operator fun component1(): Float = x

  public operator fun component2(): Float = y

  public operator fun component3(): Float = z

  public operator fun component4(): Float = w

  public fun copy(): Vector4 = Vector4(x, y, z, w)

  /**
   * A ratio of 0 gives this vector and 1 gives dest, and values outside 0..1 extrapolate. For
   * example, from (0, 0, 0, 0) to (2, 4, 6, 8) at 0.5 gives (1, 2, 3, 4).
   */
  public fun lerp(dest: Vector4, ratio: Float): Vector4 =
      Vector4(
          x + (dest.x - x) * ratio,
          y + (dest.y - y) * ratio,
          z + (dest.z - z) * ratio,
          w + (dest.w - w) * ratio,
      )

  /**
   * Euclidean distance: each difference is squared in double, and the squares are summed as floats
   * before the square root.
   */
  public fun distanceTo(v: Vector4): Float =
      Math.sqrt(
              (Math.pow((v.x - x).toDouble(), 2.0).toFloat() +
                      Math.pow((v.y - y).toDouble(), 2.0).toFloat() +
                      Math.pow((v.z - z).toDouble(), 2.0).toFloat() +
                      Math.pow((v.w - w).toDouble(), 2.0).toFloat())
                  .toDouble())
          .toFloat()
}
