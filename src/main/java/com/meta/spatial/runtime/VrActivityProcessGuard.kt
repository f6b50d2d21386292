/*
 * Allows only one live VR Activity per process. It remembers the holder's identity hash together
 * with a snapshot of its pid, class, task and intent flags. acquire throws when a different
 * Activity is already held, and release clears the slot only for the holder. Both methods are
 * synchronized, so each check-and-update of the two fields happens as one step.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.os.Process

internal object VrActivityProcessGuard {
  @Volatile private var active: VrActivityProcessContext? = null

  @Volatile private var activeIdentity: Int? = null

  /**
   * Validates that only one VR Activity is live in this process.
   *
   * Throws [VrActivityDuplicateException] if a different Activity is already registered.
   */
  @Synchronized
  fun acquire(activity: Activity) {
    val identity = System.identityHashCode(activity)
    val candidate =
        VrActivityProcessContext(
            pid = Process.myPid(),
            className = activity.javaClass.name,
            taskId = activity.taskId,
            isTaskRoot = activity.isTaskRoot,
            intentFlags = "0x${activity.intent?.flags?.toString(16) ?: "0"}")

    val existing = active
    // Acquiring again with the same Activity passes and refreshes the snapshot.
    if (existing != null && activeIdentity != identity) {
      throw VrActivityDuplicateException(
          "Multiple VR activities in same process. existing=$existing current=$candidate")
    }

    active = candidate
    activeIdentity = identity
  }

  @Synchronized
  fun release(activity: Activity) {
    if (active == null) return
    val identity = System.identityHashCode(activity)
    // A release from any other Activity is ignored, so it can't free the current holder's slot.
    if (activeIdentity == identity) {
      active = null
      activeIdentity = null
    }
  }
}
