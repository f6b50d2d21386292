/*
 * Paces UI ticks against compositor frame timing by keeping a lock state between calls and
 * computing each next tick time. Call beginFrame then endFrame on every frame, in that order:
 * beginFrame checks the FrameTiming for validity and staleness, moves between FALLBACK and LOCKED
 * with hysteresis, and in fallback decides whether to tick from an accumulated time budget.
 * endFrame reads the usability flag that beginFrame stored. It then advances the persistent
 * absolute target, nextTickTargetNs, on a fixed grid, by proportional phase correction, or to a
 * WaitFrame midpoint offset by a 90th-percentile tick-to-commit estimate. reset restores the state
 * of a new instance.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.FrameTiming
import java.util.Arrays

/**
 * Tracks compositor frame timing and schedules UI ticks at a target lead before WaitFrame.
 *
 * When [beginFrame] reports locked mode, [endFrame] schedules ticks based on the selected
 * [LockedScheduleMode]: either a compositor-relative WaitFrame midpoint (default) or a pre-sync
 * grid alignment.
 */
class FramePhasePll(
    /** Desired lead time before display (microseconds). Used by [LockedScheduleMode.PRE_SYNC]. */
    var targetLeadUs: Long = DEFAULT_TARGET_LEAD_US,
    /** Proportional gain for [LockedScheduleMode.PRE_SYNC] phase correction. */
    var damping: Float = DEFAULT_DAMPING,
    /** Maximum per-tick phase correction (microseconds). Used by [LockedScheduleMode.PRE_SYNC]. */
    var maxSlewUs: Long = DEFAULT_MAX_SLEW_US,
    /** Scheduling strategy used when locked. Default targets WaitFrame midpoint. */
    var lockedScheduleMode: LockedScheduleMode = DEFAULT_LOCKED_SCHEDULE_MODE,
    /** When false, [beginFrame] always falls back to error-diffusion pacing. */
    var enabled: Boolean = true,
) {
  /**
   * Only beginFrame acts on this; endFrame picks its path from timing usability, not from the
   * mode.
   */
  enum class Mode {
    FALLBACK,
    LOCKED,
  }

  enum class LockedScheduleMode {
    PRE_SYNC,
    WAITFRAME_MIDPOINT,
  }

  data class BeginResult(
      val shouldTick: Boolean,
      val mode: Mode,
      val modeChanged: Boolean,
  )

  data class ScheduleResult(
      val delayNs: Long,
      val realizedLeadNs: Long,
      val correctionNs: Long,
      val smoothedCommitNs: Long,
      val skippedFrames: Int,
      val missedDeadline: Boolean,
      /** Distance from the commit end forward to the next display grid time. */
      val nextGridLeadNs: Long = 0L,
      /** Next absolute scheduler target. */
      val targetTickNs: Long = 0L,
      /** Compositor-clock WaitFrame target grid time, or 0 for pre-sync/fallback scheduling. */
      val targetGridNs: Long = 0L,
      /** Observed tick-to-commit duration estimate used by scheduling. */
      val estimatedTickToCommitNs: Long = 0L,
  )

  /**
   * Only updateMode and reset change it.
   */
  var mode: Mode = Mode.FALLBACK
    private set

  // Fallback (error-diffusion) state.
  private var lastFrameTimeNanos: Long = 0L
  /**
   * Milliseconds accumulated since the last fallback tick, minus the whole frame periods already
   * used.
   */
  private var errorMs: Float = 0f

  /**
   * Set by beginFrame and read by the next endFrame.
   */
  private var timingUsable: Boolean = false
  private var validStreak: Int = 0
  private var invalidStreak: Int = 0

  // Locked scheduler state: nextTickTargetNs is the next absolute time we call tick().
  private var nextTickTargetNs: Long = 0L
  /**
   * -1 makes sure the first valid prediction is never counted as a repeat.
   */
  private var lastSeenPredictedNs: Long = -1L
  private var staleStreak: Int = 0
  /**
   * 0 means no sample yet, so the next commit duration is taken as is.
   */
  private var smoothedCommitNs: Long = 0L
  /**
   * 2000 µs, i.e. 2,000,000 ns, is used until enough samples exist.
   */
  private var estimatedTickToCommitNs: Long = DEFAULT_MINIMUM_TICK_DURATION_US * 1000L
  /**
   * Ring buffer of the last 90 positive tick-to-commit durations.
   */
  private val tickToCommitDurationWindowNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
  /**
   * Scratch copy, allocated once, so sorting never reorders the ring.
   */
  private val tickToCommitDurationSortBufferNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
  private var tickToCommitDurationWindowIndex: Int = 0
  private var tickToCommitDurationSampleCount: Int = 0

  fun reset() {
    lastFrameTimeNanos = 0L
    errorMs = 0f
    validStreak = 0
    invalidStreak = 0
    nextTickTargetNs = 0L
    smoothedCommitNs = 0L
    // The ring contents stay, but with count and index at 0 only new samples are read back.
    tickToCommitDurationWindowIndex = 0
    tickToCommitDurationSampleCount = 0
    estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1000L
    lastSeenPredictedNs = -1L
    staleStreak = 0
    timingUsable = false
    mode = Mode.FALLBACK
  }

  /** Called at display-synced tick start. Updates mode and decides whether to run this tick. */
  fun beginFrame(
      frameTimeNanos: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
  ): BeginResult {
    // A non-positive rate falls back to 90 Hz.
    val effectiveFrameRate = effectiveRate(frameRate)
    val frameDeltaMs = 1000f / effectiveFrameRate

    val previousMode = mode
    timingUsable = evaluateTiming(timing)
    // Needs the fresh usability result, and may reset nextTickTargetNs to now on locking.
    updateMode(timingUsable, nowNs)
    val modeChanged = mode != previousMode

    // Error-diffusion is only needed in fallback mode; when locked, the scheduler drives timing.
    var shouldTick = true
    // Example at 90 Hz content on 120 Hz callbacks: the budget goes 11.11 (tick, leaving about 0),
    // 8.33 (skip), 16.67 (tick, 5.56), 13.89 (tick, 2.78), 11.11 (tick). That gives 3 ticks per 4
    // callbacks.
    if (mode != Mode.LOCKED) {
      if (lastFrameTimeNanos != 0L) {
        val deltaMs = (frameTimeNanos - lastFrameTimeNanos) / 1_000_000f
        errorMs += deltaMs
      } else {
        // On the first frame the budget is primed to one full period, so it ticks at once.
        errorMs = frameDeltaMs
      }
      lastFrameTimeNanos = frameTimeNanos
      // The 0.99 factor lets a slightly short interval still tick despite jitter.
      shouldTick = errorMs >= frameDeltaMs * 0.99f
      if (shouldTick) {
        // Keeps only the fractional remainder, so a long gap yields one tick, not a burst.
        errorMs = (errorMs - frameDeltaMs).coerceAtLeast(0f) % frameDeltaMs
      }
    }

    return BeginResult(
        shouldTick = shouldTick,
        mode = mode,
        modeChanged = modeChanged,
    )
  }

  /**
   * Called after tick() when deciding the next tick delay. [commitEndNs] should be sampled at the
   * end of tick() (right before this call). [tickToCommitDurationNs] should measure tick entry
   * through scene commit.
   */
  fun endFrame(
      commitEndNs: Long,
      commitDurationNs: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
      tickToCommitDurationNs: Long = commitDurationNs,
  ): ScheduleResult {
    val effectiveFrameRate = effectiveRate(frameRate)
    // 90 Hz gives 11,111,111 ns; the floor of 1 keeps the modulo arithmetic below from dividing by
    // zero.
    val gridNs = (1_000_000_000f / effectiveFrameRate).toLong().coerceAtLeast(1L)

    // The first call anchors the schedule at the current time.
    if (nextTickTargetNs == 0L) {
      nextTickTargetNs = nowNs
    }

    if (!timingUsable) {
      // Fallback: fixed-grid pacing with catch-up to avoid drift accumulation.
      nextTickTargetNs += gridNs
      val skippedFrames = catchUp(gridNs, nowNs)
      val fallbackDelayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)
      return ScheduleResult(
          delayNs = fallbackDelayNs,
          realizedLeadNs = 0L,
          correctionNs = 0L,
          smoothedCommitNs = smoothedCommitNs,
          skippedFrames = skippedFrames,
          missedDeadline = false,
          nextGridLeadNs = 0L,
          targetTickNs = nextTickTargetNs,
          targetGridNs = 0L,
          estimatedTickToCommitNs = estimatedTickToCommitNs,
      )
    }

    val nextDisplayNs = timing.predictedDisplayTimeNs
    val gridLeadNs = distanceForwardToGrid(nextDisplayNs, commitEndNs, gridNs)
    // Folds the lead into (-grid/2, grid/2]. With an 11.11 ms grid, a 10 ms forward lead becomes
    // -1.11 ms: the commit ended just after a grid time.
    val realizedLeadNs =
        if (gridLeadNs > gridNs / 2L) gridLeadNs - gridNs else gridLeadNs

    // Exponential average; with a previous 4 ms and a new 6 ms sample: 4·0.9 + 6·0.1 = 4.2 ms.
    smoothedCommitNs =
        if (smoothedCommitNs == 0L) {
          commitDurationNs
        } else {
          (smoothedCommitNs * (1f - COMMIT_SMOOTHING) + commitDurationNs * COMMIT_SMOOTHING)
              .toLong()
        }
    // Recorded before either locked path, so this frame's sample already shapes the estimate.
    recordTickToCommitDuration(tickToCommitDurationNs)

    if (lockedScheduleMode == LockedScheduleMode.WAITFRAME_MIDPOINT) {
      return schedulePostSyncMidpoint(
          gridNs = gridNs,
          timing = timing,
          nowNs = nowNs,
          realizedLeadNs = realizedLeadNs,
          nextGridLeadNs = gridLeadNs,
      )
    }

    // Pre-sync example: target 900 µs, realized 3 ms, error 2.1 ms × 0.25 = 525 µs, within ±2 ms.
    // The next interval is grid + 0.525 ms, so later ticks shrink the excess lead.
    val damp = damping.coerceIn(0f, 1f)
    // The target lead is limited to half a grid.
    val targetLeadNs = (targetLeadUs * 1000L).coerceIn(0L, gridNs / 2L)
    val leadErrorNs = realizedLeadNs - targetLeadNs
    val maxStepNs = (maxSlewUs * 1000L).coerceAtLeast(0L)
    val rawCorrectionNs = (leadErrorNs * damp).toLong()
    val correctionNs = rawCorrectionNs.coerceIn(-maxStepNs, maxStepNs)

    val minIntervalNs = (gridNs * MIN_INTERVAL_FRACTION).toLong()
    val maxIntervalNs = (gridNs * MAX_INTERVAL_FRACTION).toLong()
    // The interval stays within 0.5 to 1.5 grid periods.
    val nextIntervalNs = (gridNs + correctionNs).coerceIn(minIntervalNs, maxIntervalNs)

    nextTickTargetNs += nextIntervalNs
    val skippedFrames = catchUp(gridNs, nowNs)

    val delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)

    return ScheduleResult(
        delayNs = delayNs,
        realizedLeadNs = realizedLeadNs,
        correctionNs = correctionNs,
        smoothedCommitNs = smoothedCommitNs,
        skippedFrames = skippedFrames,
        missedDeadline = realizedLeadNs < 0L,
        nextGridLeadNs = gridLeadNs,
        targetTickNs = nextTickTargetNs,
        estimatedTickToCommitNs = estimatedTickToCommitNs,
    )
  }

  /**
   * Places the tick so that the estimated tick-to-commit work ends halfway between WaitFrame
   * returns: tick = grid + P/2 − estimate. With P = 11.11 ms and a 3 ms estimate, the tick is 2.56
   * ms after a return. Without WaitFrame data the predicted display time and frame grid serve as
   * phase and period.
   */
  private fun schedulePostSyncMidpoint(
      gridNs: Long,
      timing: FrameTiming,
      nowNs: Long,
      realizedLeadNs: Long,
      nextGridLeadNs: Long,
  ): ScheduleResult {
    val submitPeriodNs =
        if (timing.hasWaitFrameReturnTiming) {
          timing.waitFrameReturnPeriodNs
        } else {
          gridNs
        }
    val anchorTimeNs =
        if (timing.hasWaitFrameReturnTiming) {
          timing.waitFrameReturnTimeNs
        } else {
          timing.predictedDisplayTimeNs
        }

    val targetTickLeadNs = submitPeriodNs / 2L
    val estimatedTickToCommitForTargetNs =
        estimatedTickToCommitNs.coerceIn(0L, targetTickLeadNs)
    val targetTickOffsetNs = targetTickLeadNs - estimatedTickToCommitForTargetNs
    val previousTargetNs = nextTickTargetNs
    // The first grid strictly after now − offset, so grid + offset is always later than now.
    val currentGridNs =
        nextGridAfter(
            timeNs = nowNs - targetTickOffsetNs,
            gridPhaseNs = anchorTimeNs,
            gridNs = submitPeriodNs,
        )
    var targetGridNs = currentGridNs
    // The grid time itself must also be in the future; otherwise the tick moves a full period
    // later.
    while (targetGridNs <= nowNs) {
      targetGridNs += submitPeriodNs
    }

    nextTickTargetNs = targetGridNs + targetTickOffsetNs
    val skippedFrames =
        skippedFramesBetween(
            previousTargetNs = previousTargetNs,
            nextTargetNs = nextTickTargetNs,
            gridNs = submitPeriodNs,
        )
    val delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)

    return ScheduleResult(
        delayNs = delayNs,
        realizedLeadNs = realizedLeadNs,
        correctionNs = 0L,
        smoothedCommitNs = smoothedCommitNs,
        skippedFrames = skippedFrames,
        missedDeadline = false,
        nextGridLeadNs = nextGridLeadNs,
        targetTickNs = nextTickTargetNs,
        targetGridNs = targetGridNs,
        estimatedTickToCommitNs = estimatedTickToCommitNs,
    )
  }

  /**
   * Keeps a 90th-percentile estimate over the window; non-positive samples are ignored.
   */
  private fun recordTickToCommitDuration(tickToCommitDurationNs: Long) {
    if (tickToCommitDurationNs <= 0L) {
      return
    }
    tickToCommitDurationWindowNs[tickToCommitDurationWindowIndex] = tickToCommitDurationNs
    tickToCommitDurationWindowIndex =
        (tickToCommitDurationWindowIndex + 1) % TICK_TO_COMMIT_DURATION_WINDOW_FRAMES
    tickToCommitDurationSampleCount =
        (tickToCommitDurationSampleCount + 1).coerceAtMost(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)

    // Below 10 samples the default estimate is used instead.
    if (tickToCommitDurationSampleCount < MIN_TICK_TO_COMMIT_DURATION_SAMPLES) {
      estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1000L
      return
    }

    for (i in 0 until tickToCommitDurationSampleCount) {
      tickToCommitDurationSortBufferNs[i] = tickToCommitDurationWindowNs[i]
    }
    Arrays.sort(tickToCommitDurationSortBufferNs, 0, tickToCommitDurationSampleCount)
    // With 90 samples the index is 89·90/100 = 80; with 10 samples it is 8.
    val percentileIndex =
        ((tickToCommitDurationSampleCount - 1) * TICK_TO_COMMIT_DURATION_PERCENTILE / 100)
            .coerceIn(0, tickToCommitDurationSampleCount - 1)
    estimatedTickToCommitNs = tickToCommitDurationSortBufferNs[percentileIndex]
  }

  private fun skippedFramesBetween(
      previousTargetNs: Long,
      nextTargetNs: Long,
      gridNs: Long,
  ): Int {
    // Returns 0 when there is no previous target or the target did not advance.
    if (previousTargetNs <= 0L || nextTargetNs <= previousTargetNs) {
      return 0
    }
    // Whole periods beyond the first; a gap of 2.5 periods gives 1.
    val skippedFrames =
        ((nextTargetNs - previousTargetNs) / gridNs - 1L).coerceAtLeast(0L)
    return skippedFrames.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }

  /**
   * Usable only if valid and the predicted display time has not repeated 8 times in a row. With 8
   * repeats the 9th identical call is unusable.
   */
  private fun evaluateTiming(timing: FrameTiming): Boolean {
    if (!timing.isValid) {
      staleStreak = 0
      lastSeenPredictedNs = -1L
      return false
    }
    val predictedNs = timing.predictedDisplayTimeNs
    if (predictedNs == lastSeenPredictedNs) {
      staleStreak += 1
    } else {
      staleStreak = 0
      lastSeenPredictedNs = predictedNs
    }
    // Treat long stales as untrustworthy (e.g. paused state or stuck compositor clock).
    return staleStreak < STALE_FRAMES
  }

  /**
   * Hysteresis: locks after 5 consecutive usable frames and unlocks after 3 unusable ones. When
   * disabled it forces FALLBACK, and it clears the error-diffusion state so beginFrame primes it
   * again.
   */
  private fun updateMode(timingUsable: Boolean, nowNs: Long) {
    if (!enabled) {
      if (mode == Mode.LOCKED) {
        mode = Mode.FALLBACK
        lastFrameTimeNanos = 0L
        errorMs = 0f
      }
      validStreak = 0
      return
    }

    if (timingUsable) {
      invalidStreak = 0
      validStreak += 1
      if (mode == Mode.FALLBACK && validStreak >= LOCK_ON_VALID_FRAMES) {
        mode = Mode.LOCKED
        // Start the scheduler at "now" to avoid a huge catch-up loop.
        nextTickTargetNs = nowNs
      }
    } else {
      validStreak = 0
      invalidStreak += 1
      if (mode == Mode.LOCKED && invalidStreak >= UNLOCK_ON_INVALID_FRAMES) {
        mode = Mode.FALLBACK
        lastFrameTimeNanos = 0L
        errorMs = 0f
      }
    }
  }

  /**
   * Steps a late target forward by whole grids, at most 16. If it is still behind, it re-phases to
   * now + grid, and the count returned is then 16.
   */
  private fun catchUp(gridNs: Long, nowNs: Long): Int {
    var skipped = 0
    // Example: a target 50 ms behind on an 11.11 ms grid takes 5 steps.
    while (nextTickTargetNs <= nowNs && skipped < MAX_CATCHUP_FRAMES) {
      nextTickTargetNs += gridNs
      skipped += 1
    }
    // Safety: if we're still behind, re-phase forward rather than spinning.
    if (nextTickTargetNs <= nowNs) {
      nextTickTargetNs = nowNs + gridNs
    }
    return skipped
  }

  private fun effectiveRate(frameRate: Float): Float =
      if (frameRate > 0f) frameRate else DEFAULT_FRAME_RATE

  /**
   * Result lies in [0, grid); Kotlin's % keeps the dividend's sign, so negatives are shifted up.
   */
  private fun distanceForwardToGrid(gridPhaseNs: Long, timeNs: Long, gridNs: Long): Long {
    var delta = (gridPhaseNs - timeNs) % gridNs
    if (delta < 0L) {
      delta += gridNs
    }
    return delta
  }

  /**
   * Returns the first grid time strictly after timeNs, since delta ends up in (0, grid].
   */
  private fun nextGridAfter(timeNs: Long, gridPhaseNs: Long, gridNs: Long): Long {
    var delta = (gridPhaseNs - timeNs) % gridNs
    if (delta <= 0L) {
      delta += gridNs
    }
    return timeNs + delta
  }

  companion object {
    const val DEFAULT_FRAME_RATE = 90f
    const val DEFAULT_TARGET_LEAD_US = 900L
    const val DEFAULT_DAMPING = 0.25f
    const val DEFAULT_MAX_SLEW_US = 2000L
    const val TICK_TO_COMMIT_DURATION_WINDOW_FRAMES = 90
    const val MIN_TICK_TO_COMMIT_DURATION_SAMPLES = 10
    const val TICK_TO_COMMIT_DURATION_PERCENTILE = 90
    const val DEFAULT_MINIMUM_TICK_DURATION_US = 2000L

    /**
     * Not const, because const allows only primitives and strings.
     */
    val DEFAULT_LOCKED_SCHEDULE_MODE = LockedScheduleMode.WAITFRAME_MIDPOINT

    const val LOCK_ON_VALID_FRAMES = 5
    const val UNLOCK_ON_INVALID_FRAMES = 3
    const val STALE_FRAMES = 8
    const val MAX_CATCHUP_FRAMES = 16

    const val MIN_INTERVAL_FRACTION = 0.5f
    const val MAX_INTERVAL_FRACTION = 1.5f

    // Exponential moving average for commit duration. 0.1 ~= 10 frame time constant.
    const val COMMIT_SMOOTHING = 0.1f
  }
}
