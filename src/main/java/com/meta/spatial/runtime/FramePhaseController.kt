/*
 * Drives a frame loop through its owner's callbacks and paces it with a FramePhasePll. start posts
 * the first Choreographer frame; each onFrame lets the PLL decide whether this frame ticks, runs
 * the tick and the commit, reports their timing to the PLL, and re-arms while the owner allows it.
 * In fallback pacing the next frame is the next Choreographer frame; once the PLL locks onto the
 * compositor timing (only where the owner supports phase sync), the next tick is posted on the
 * main looper at the delay the PLL computed. stop cancels whatever is pending.
 */
package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.FrameTiming

class FramePhaseController(private val callbacks: Callbacks) {
  /** What the controller needs from the activity or service that owns the frame loop. */
  interface Callbacks {
    val frameTiming: FrameTiming
    val confirmedFrameRate: Float

    /** False ends the loop for good, before this frame ticks. */
    fun shouldContinueFrameLoop(): Boolean

    /** False lets the loop lapse after this frame; start arms it again. */
    fun shouldRearmFrameLoop(): Boolean

    fun onSceneTick()

    fun commit()

    fun postChoreographerFrame()

    fun removeChoreographerFrame()

    fun isPhaseSyncSupported(): Boolean
  }

  private val pll = FramePhasePll()
  private val handler = Handler(Looper.getMainLooper())
  private val lockedTick = Runnable { onFrame(System.nanoTime()) }
  /** True while a frame or locked tick is pending. */
  private var armed = false

  /** Arms the loop unless it is already armed, so calling it on every resume is safe. */
  fun start() {
    if (armed) return
    armed = true
    pll.reset()
    callbacks.postChoreographerFrame()
  }

  fun stop() {
    armed = false
    handler.removeCallbacks(lockedTick)
    callbacks.removeChoreographerFrame()
  }

  fun onFrame(frameTimeNanos: Long) {
    if (!armed) return
    if (!callbacks.shouldContinueFrameLoop()) {
      armed = false
      return
    }
    pll.enabled = callbacks.isPhaseSyncSupported()
    val frameRate = callbacks.confirmedFrameRate
    val begin = pll.beginFrame(frameTimeNanos, frameRate, callbacks.frameTiming, System.nanoTime())
    var delayNs = 0L
    if (begin.shouldTick) {
      val tickStartNs = System.nanoTime()
      callbacks.onSceneTick()
      val commitStartNs = System.nanoTime()
      callbacks.commit()
      val commitEndNs = System.nanoTime()
      delayNs =
          pll.endFrame(
                  commitEndNs,
                  commitEndNs - commitStartNs,
                  frameRate,
                  callbacks.frameTiming,
                  commitEndNs,
                  commitEndNs - tickStartNs)
              .delayNs
    }
    if (!callbacks.shouldRearmFrameLoop()) {
      armed = false
      return
    }
    if (begin.mode == FramePhasePll.Mode.LOCKED) {
      handler.postDelayed(lockedTick, delayNs / 1_000_000L)
    } else {
      callbacks.postChoreographerFrame()
    }
  }
}
