/*
 * Playback state of a BlendedAnimation track.
 */
package com.meta.spatial.toolkit

enum class BlendedPlaybackState {
  PLAYING,
}
