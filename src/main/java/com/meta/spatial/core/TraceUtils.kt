/*
 * Wraps android.os.Trace so that sections, async sections and counters are emitted only when
 * BuildConfig.DEBUG or forceEnabled is true; otherwise every call does nothing. Synchronous begin
 * and end calls must pair, and the inline trace helpers pair them in a finally block. Async
 * sections are tied together by an integer cookie, and 0 means nothing was started.
 */
package com.meta.spatial.core

import android.os.Trace

/**
 * Utility for tracing sections of code. If the BuildConfig.DEBUG flag is not set, this will be a
 * no-op unless forceEnabled is set. You can use forceEnabled to enable tracing and use 'adb shell
 * perfetto --app [your.package.name] -o trace_data.trace' to get perfetto data
 */
object TraceUtils {

  var forceEnabled: Boolean = false
  /**
   * Starts at 1 so that 0 can mean tracing was off. For example, the first two async sections get
   * 1 and 2.
   */
  var cookie: Int = 1

  fun beginSection(sectionName: String) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.beginSection(sectionName)
    }
  }

  fun endSection() {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.endSection()
    }
  }

  fun beginAsyncSection(sectionName: String): Int {
    if (!BuildConfig.DEBUG && !forceEnabled) return 0
    val c = cookie
    cookie += 1
    Trace.beginAsyncSection(sectionName, c)
    return c
  }

  fun endAsyncSection(sectionName: String, id: Int) {
    // An id of 0 comes from a begin made while tracing was disabled. Skipping it avoids ending a
    // section that was never opened, even if forceEnabled was switched on in between.
    if (id == 0) return
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.endAsyncSection(sectionName, id)
    }
  }

  inline fun trace(sectionName: String, block: () -> Unit) {
    beginSection(sectionName)
    try {
      block()
    } finally {
      endSection()
    }
  }

  inline fun traceAsync(sectionName: String, block: () -> Unit) {
    val id = beginAsyncSection(sectionName)
    try {
      block()
    } finally {
      endAsyncSection(sectionName, id)
    }
  }

  fun setCounter(counterName: String, counterValue: Long) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.setCounter(counterName, counterValue)
    }
  }
}
