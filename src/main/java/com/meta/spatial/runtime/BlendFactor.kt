/*
 * Pairs each blend factor with an integer code from 0 to 5, and fromInt maps codes back, throwing
 * IllegalArgumentException for any other code.
 */
package com.meta.spatial.runtime

public enum class BlendFactor(public val factor: Int) {
  ZERO(0),
  ONE(1),
  SOURCE_ALPHA(2),
  ONE_MINUS_SOURCE_ALPHA(3),
  DESTINATION_ALPHA(4),
  ONE_MINUS_DESTINATION_ALPHA(5);

  public companion object {
    private val map = values().associateBy(BlendFactor::factor)

    public fun fromInt(factor: Int): BlendFactor = map[factor] ?: throw IllegalArgumentException()
  }
}
