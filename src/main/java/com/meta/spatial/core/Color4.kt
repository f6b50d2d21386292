/*
 * Open RGBA color with the same read-time clamping as Color3. The four-argument constructor
 * defaults alpha to 1, while the no-argument constructor leaves it at 0. Equality, hashing and
 * copy all read through the clamped getters.
 */
package com.meta.spatial.core

open class Color4() {
  // Values are stored as given and clamped to [0, 1] when read.
  open var red: Float = 0f
    get() = field.coerceIn(0f, 1f)

  open var green: Float = 0f
    get() = field.coerceIn(0f, 1f)

  open var blue: Float = 0f
    get() = field.coerceIn(0f, 1f)

  open var alpha: Float = 0f
    get() = field.coerceIn(0f, 1f)

  constructor(
      red: Float = 0f,
      green: Float = 0f,
      blue: Float = 0f,
      alpha: Float = 1f
  ) : this() {
    this.alpha = alpha
    this.red = red
    this.green = green
    this.blue = blue
  }

  override fun equals(other: Any?): Boolean =
      (other is Color4) &&
          other.red == red &&
          other.green == green &&
          other.blue == blue &&
          other.alpha == alpha

  override fun hashCode(): Int = ((red + green + blue + alpha) * (1 shl 16)).toInt()

  /**
   * The copy holds clamped values, so a channel stored as 1.5 comes back as 1.
   */
  fun copy() = Color4(red, green, blue, alpha)
}
