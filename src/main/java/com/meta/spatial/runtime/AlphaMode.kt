/*
 * Maps each alpha mode to a fixed integer code and back, and fromInt looks codes up in a table
 * built once from all entries.
 */
package com.meta.spatial.runtime

/**
 * Alpha mode
 *
 * @property [mode] integer encoding for the alpha mode
 */
public enum class AlphaMode(public val mode: Int) {
  OPAQUE(0),
  TRANSLUCENT(1),
  MASKED(2),
  ADDITIVE(3),
  NONE(4), // no alpha sorting or blending.  last setting applies
  TRANSLUCENT_POST(5), // like TRANSLUCENT, but render after OPAQUE
  HOLE_PUNCH(6), // used by passthrough.  This signals that the alpha channel is entirely used for passthrough
  TRANSLUCENT_HOLE_PUNCH(
      7), // used partial passthrough.  The alpha channel is used for image data but also to blend passthrough
  MASKED_HOLE_PUNCH(8), // used for fully binary passthrough holes
  PREMULTIPLIED(9);

  public companion object {
    private val map = values().associateBy(AlphaMode::mode)

    /**
     * A code with no entry, such as -1 or 10, throws IllegalArgumentException with no message
     * instead of returning null.
     */
    public fun fromInt(mode: Int): AlphaMode = map[mode] ?: throw IllegalArgumentException()
  }
}
