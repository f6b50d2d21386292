/*
 * Mutable RGB color whose channels keep the raw assigned floats but report them clamped to [0, 1],
 * so equality and hashing compare the clamped values.
 */
package com.meta.spatial.core

class Color3() {
  // Values are stored as given and clamped to [0, 1] when read.
  var red: Float = 0f
    get() = field.coerceIn(0f, 1f)

  var green: Float = 0f
    get() = field.coerceIn(0f, 1f)

  var blue: Float = 0f
    get() = field.coerceIn(0f, 1f)

  constructor(red: Float = 0f, green: Float = 0f, blue: Float = 0f) : this() {
    this.red = red
    this.green = green
    this.blue = blue
  }

  override fun equals(other: Any?): Boolean =
      (other is Color3) && other.red == red && other.green == green && other.blue == blue

  /**
   * Sums the clamped channels and scales by 65536, so (1,0,0) and (0,1,0) share a hash.
   */
  override fun hashCode(): Int = ((red + green + blue) * (1 shl 16)).toInt()
}
