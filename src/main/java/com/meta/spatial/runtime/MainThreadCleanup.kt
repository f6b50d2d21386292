/*
 * Defers a cleanup callback to the Android main looper and logs, rather than propagates, any
 * Exception it throws.
 */
package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.util.Log

/** Utility for scheduling cleanup work on the main thread. */
internal object MainThreadCleanup {
  private const val TAG = "MainThreadCleanup"
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Schedule cleanup work to run on the main thread.
   *
   * @param obj The object to pass to the cleanup function.
   * @param cleanup The cleanup function to run on the main thread.
   */
  fun <T : Any> scheduleCleanup(obj: T, cleanup: (T) -> Unit) {
    // The class name and identity hash are captured before posting, so a failure log can name the
    // object without calling its toString.
    val className = obj::class.simpleName ?: "Unknown"
    val hashCode = System.identityHashCode(obj)
    mainHandler.post {
      try {
        cleanup(obj)
      } catch (e: Exception) {
        Log.e(TAG, "Cleanup failed for $className@$hashCode: ${e.message}", e)
      }
    }
  }
}
