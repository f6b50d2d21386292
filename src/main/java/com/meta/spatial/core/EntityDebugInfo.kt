/*
 * Captures creation debug info for entities only while the global callstack flag is on.
 * captureDebugInfoIfEnabled checks the flag, then pairs a formatted callstack with the current
 * elapsedRealtime. captureCallstack builds a trace from a fresh Throwable and removes this
 * object's frames, Entity constructor frames and Entity companion frames, so the first listed
 * frame is the code that asked for the entity.
 */
package com.meta.spatial.core

import android.os.SystemClock

/**
 * Utility for capturing and formatting entity creation debug information.
 */
object EntityDebugInfo {
  /** Toggle to enable/disable callstack capture. */
  @JvmStatic var captureCreationCallstack: Boolean = false

  /** Toggle to enable/disable component addition tracking in toString(). */
  @JvmStatic var includeComponentsInToString: Boolean = false

  /**
   * Captures the current callstack if callstack capture is enabled.
   * Returns the creation debug info, or null if capture is disabled.
   */
  internal fun captureDebugInfoIfEnabled(): com.meta.spatial.core.EntityCreationDebugInfo? {
    // With the flag off, no Throwable is created and the stack walk is skipped.
    if (!captureCreationCallstack) return null

    return com.meta.spatial.core.EntityCreationDebugInfo(
        callstack = captureCallstack(),
        creationTimeMs = SystemClock.elapsedRealtime())
  }

  /**
   * Captures the current callstack up to MAX_STACK_FRAMES.
   * Filters out internal frames to show only relevant caller information.
   */
  private fun captureCallstack(): String {
    // Get full stack trace
    val fullStack = Throwable().stackTrace

    // Filter out EntityDebugInfo frames, Entity.<init> and Entity.Companion frames
    val filtered =
        fullStack.filterNot { frame ->
          frame.className == "com.meta.spatial.core.EntityDebugInfo" ||
              (frame.className == "com.meta.spatial.core.Entity" &&
                  frame.methodName == "<init>") ||
              frame.className == "com.meta.spatial.core.Entity\$Companion"
        }

    // Format as string
    return buildString {
      appendLine("Entity created at:")
      filtered.take(MAX_STACK_FRAMES).forEachIndexed { index, frame ->
        appendLine("  $index: ${frame.className}.${frame.methodName}(${frame.fileName ?: "Unknown"}:${frame.lineNumber})")
      }
      // Continuing that case, the remaining 5 frames are reported as "... 5 more frames" rather
      // than dropped silently.
      if (filtered.size > MAX_STACK_FRAMES) {
        appendLine("  ... ${filtered.size - MAX_STACK_FRAMES} more frames")
      }
    }
  }

  private const val MAX_STACK_FRAMES = 15
}
