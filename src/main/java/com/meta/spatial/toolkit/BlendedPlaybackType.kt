/*
 * How a BlendedAnimation track repeats.
 */
package com.meta.spatial.toolkit

enum class BlendedPlaybackType {
  LOOP,
}
