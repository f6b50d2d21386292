/*
 * Frees native handles when their owning wrappers become unreachable, or earlier on request.
 * register ties a wrapper to a Token, a phantom reference kept alive in the pending set. A daemon
 * thread blocks on the reference queue and hands each enqueued Token to the main thread, where its
 * cleanup runs. cleanNow lets owners release eagerly, and the shared cleaned flag makes the
 * callback run at most once, whichever path gets there first.
 */
package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Centralised GC-driven cleanup for classes that hold native pointers on the Kotlin side.
 *
 * When a Kotlin wrapper that owns a native handle is garbage collected, its [Token] becomes phantom
 * reachable and is picked up by a background daemon thread. The enqueued token is then cleaned up
 * on the Android main thread.
 */
internal object NativeHandleCleaner {

  private const val TAG = "NativeHandleCleaner"
  private val queue = ReferenceQueue<Any>()
  /**
   * Holds strong references to live Tokens, because a Token that became unreachable itself would
   * never be enqueued. Entries leave only through markDone.
   */
  private val pending: MutableSet<Token> = HashSet()
  private val pendingLock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Holds the handle for a native resource.
   *
   * Cleanup zeros [handle] once the native pointer has been dispatched for disposal.
   */
  class NativeState(handle: Long) {
    // Volatile so that the zeroing in runCleanup is visible to other threads that read the handle.
    @Volatile var handle: Long = handle
  }

  class Token(
      referent: Any,
      private val state: NativeState,
      private val label: String,
      private val cleanup: (Long) -> Unit,
  ) : PhantomReference<Any>(referent, queue) {

    private val cleaned = AtomicBoolean(false)

    fun cleanNow() {
      if (cleaned.compareAndSet(false, true)) {
        runCleanup()
      }
    }

    /**
     * Runs on the cleaner thread. If cleanNow already ran, only the bookkeeping remains, so
     * nothing is posted.
     */
    internal fun scheduleCleanupOnMain() {
      if (cleaned.get()) {
        markDone()
        return
      }

      val token = this
      mainHandler.post {
        if (token.cleaned.compareAndSet(false, true)) {
          token.runCleanup()
        }
      }
    }

    private fun runCleanup() {
      // A zero handle means there is nothing to free, so the callback is skipped but the token is
      // still retired.
      val h = state.handle
      if (h != 0L) {
        state.handle = 0L
        try {
          cleanup(h)
        } catch (t: Throwable) {
          Log.e(TAG, "Cleanup failed for $label@$h: ${t.message}", t)
        }
      }

      markDone()
    }

    private fun markDone() {
      synchronized(pendingLock) { pending.remove(this) }
      clear()
    }
  }

  init {
    val t =
        Thread(
            {
              while (true) {
                try {
                  // Blocks until the garbage collector enqueues a reference.
                  val ref = queue.remove()
                  (ref as? Token)?.scheduleCleanupOnMain()
                } catch (e: InterruptedException) {
                  // Exit silently if interrupted.
                  break
                } catch (t: Throwable) {
                  Log.e(TAG, "Cleaner thread loop error", t)
                }
              }
            },
            TAG,
        )
    t.isDaemon = true
    t.start()
  }

  fun register(
      referent: Any,
      state: NativeState,
      label: String,
      cleanup: (Long) -> Unit,
  ): Token {
    val token = Token(referent, state, label, cleanup)
    synchronized(pendingLock) { pending.add(token) }
    return token
  }

  private val lastGcHint = AtomicLong(0L)
  private const val MIN_GC_HINT_INTERVAL_MS = 500L

  /**
   * Encourage the runtime to reclaim unreachable wrappers.
   *
   * Hints are rate limited to at most one per [MIN_GC_HINT_INTERVAL_MS].
   */
  fun nudgeGc() {
    val now = SystemClock.uptimeMillis()
    val prev = lastGcHint.get()
    // For example, after a hint at 1000 ms every call before 1500 ms returns early, and the
    // compareAndSet lets only one of several racing callers run gc.
    if (now - prev < MIN_GC_HINT_INTERVAL_MS) return
    if (!lastGcHint.compareAndSet(prev, now)) return
    try {
      Runtime.getRuntime().gc()
    } catch (t: Throwable) {
      Log.w(TAG, "nudgeGc threw: ${t.message}", t)
    }
  }
}
