/*
 * Records when an entity was created and, optionally, the callstack that created it; time alive is
 * never stored but recomputed from elapsedRealtime on every read.
 */
package com.meta.spatial.core

import android.os.SystemClock

/**
 * Debug information about when/how an Entity was created.
 */
data class EntityCreationDebugInfo(
    /** The callstack string captured at entity creation, or null if not captured. */
    val callstack: String?,
    /** SystemClock.elapsedRealtime() at the time of entity creation. */
    val creationTimeMs: Long,
) {
    /**
     * How long this entity has been alive in milliseconds.
     * Calculated dynamically based on current time.
     */
    val timeAliveMs: Long
        get() = SystemClock.elapsedRealtime() - creationTimeMs

    /** Formatted string of time alive (e.g., "1.234s"). */
    fun formatTimeAlive(): String {
      // Converts milliseconds to seconds with three decimals, so 1234 ms becomes "1.234s" and 50
      // ms becomes "0.050s".
      return "%.3fs".format(timeAliveMs / 1000.0)
    }
  }
