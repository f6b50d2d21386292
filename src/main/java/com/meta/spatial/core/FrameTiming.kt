/*
 * The compositor's frame prediction: when the next frame is displayed and the frame period, and,
 * when known, when WaitFrame returns for compositor submission and that period (all nanoseconds).
 * A zero display time means the engine gave no prediction.
 */
package com.meta.spatial.core

data class FrameTiming(
    val predictedNextFrameIntervalBegin: Long,
    val predictedNextFrameIntervalDuration: Long,
    val predictedDisplayTimeForCompositorFrameSubmit: Long = 0L,
    val predictedCompositorFrameSubmitDuration: Long = 0L,
) {
  val isValid: Boolean
    get() = predictedNextFrameIntervalBegin > 0L

  val predictedDisplayTimeNs: Long
    get() = predictedNextFrameIntervalBegin

  val hasWaitFrameReturnTiming: Boolean
    get() = predictedDisplayTimeForCompositorFrameSubmit > 0L && predictedCompositorFrameSubmitDuration > 0L

  val waitFrameReturnTimeNs: Long
    get() = predictedDisplayTimeForCompositorFrameSubmit

  val waitFrameReturnPeriodNs: Long
    get() = predictedCompositorFrameSubmitDuration
}
