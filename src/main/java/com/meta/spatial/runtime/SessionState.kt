/*
 * Lists the OpenXR session lifecycle states, each paired with an integer code running 0 to 8 in
 * declaration order, and converts codes back into states.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/** Represents the lifecycle/visibility state of an OpenXR session [SpatialOpenXRInstance] */
@DoNotStrip
public enum class SessionState(public val value: Int) {
  /** Used when mapping an arbitrary int value to a SessionType. */
  UNKNOWN(0),

  /** The session is not focused, but may be running. */
  IDLE(1),

  /** Used to be waiting for a beginSession call. */
  READY(2),

  /** Used to be waiting to render frames but not visible. */
  SYNCHRONIZED(3),

  /** Used to be visible, but not focused. */
  VISIBLE(4),

  /** Used to be focused and visible. */
  FOCUSED(5),

  /** Preparing OpenXR for shutdown. */
  STOPPING(6),

  /** Shutting down, but not yet finished calling xrEndSession. */
  EXITING(7),

  /**
   * Indicates that the session is about to be lost and is no longer usable for normal operation
   * until it has restarted.
   *
   * Apps should release handles on the old session before requesting a new one in an effort to
   * reduce memory contention during session restart.
   */
  LOSS_PENDING(8);

  /**
   * fromValue searches values() linearly, so fromValue(5) gives FOCUSED, and an unmatched code
   * such as 42 gives UNKNOWN instead of throwing.
   */
  public companion object {
    /** Maps value to a session state, or [UNKNOWN] if no state has that value. */
    @JvmStatic
    public fun fromValue(value: Int): SessionState =
        values().firstOrNull { it.value == value } ?: UNKNOWN
  }
}
