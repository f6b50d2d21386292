/*
 * Keeps named timings as pairs of start and end elapsed-realtime values in milliseconds.
 * startTiming resets the end to 0, and endTiming records an end only for names that were already
 * started.
 */
package com.meta.spatial.toolkit

import android.os.SystemClock

/** Utility object for measuring the duration of different operations. */
public object PerfLogger {

    public var timings = HashMap<String, Pair<Long, Long>>()

    public fun startTiming(beingTimed: String) {
        val time = SystemClock.elapsedRealtime()
        timings[beingTimed] = Pair(time, 0L)
    }

    public fun endTiming(beingTimed: String) {
        val time = SystemClock.elapsedRealtime()
        timings[beingTimed]?.let { timings[beingTimed] = it.copy(second = time) }
    }
}
