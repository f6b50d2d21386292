/*
 * Chooses what pauses and resumes a VR activity's audio: the activity's own resume and pause, or
 * OpenXR session focus changes.
 */
package com.meta.spatial.runtime

enum class AudioPauseMode {
  /** Audio focus follows onResume and onPause. */
  ACTIVITY_FOCUS,
  /** Audio focus follows transitions into and out of the FOCUSED session state. */
  OPENXR_FOCUS,
}
