/*
 * Wraps a native application instance. create() builds the DataModel; init() passes its handle to
 * native code and stores the returned pointer in appPtr_. Every other method forwards appPtr_, and
 * usually the data model handle, to a matching native call. Calls must come in order: create
 * before init, and both before any tick method, because dataModel is lateinit and reading it
 * earlier throws. destroy shuts down the optional networking first, then the native instance.
 */
package com.meta.spatial.core

import android.content.Context
import java.util.UUID

@DoNotStripNative
open class SpatialInterface {
  companion object {
    private const val TAG: String = "VrActivity[j]"
  }

  /**
   * Zero until init succeeds and again after destroy; only those two methods write it.
   */
  var appPtr_: Long = 0L
    private set

  lateinit var dataModel: DataModel
    private set

  @SpatialSDKExperimentalAPI var networking: NetworkingBase? = null

  /**
   * Lets callers check whether create has run without triggering the lateinit exception.
   */
  fun isDataModelInitialized() = ::dataModel.isInitialized

  private external fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long

  private external fun nativeDestroy(appPtr: Long): Unit

  private external fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeTickControllers(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeTickAnimation(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeTickDataModel(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean): Unit

  private external fun nativeTickPointers(appPtr: Long, dmPtr: Long): Unit

  private external fun nativeEnableInput(appPtr: Long, enabled: Boolean): Unit

  private external fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean): Unit

  private external fun nativeGetFrameTiming(appPtr: Long): LongArray

  private external fun nativeApplyHapticFeedback(
      appInst: Long,
      hand: Int,
      amplitude: Float,
      duration: Long,
      frequency: Float,
  ): Unit

  private external fun nativeInitVolume(
      appPtr: Long,
      hasGUID: Boolean,
      vmLeast: Long,
      vmMost: Long,
  ): Boolean

  private external fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3

  private external fun nativeTick(appPtr: Long, resumed: Boolean): Unit

  /**
   * Set performance level for a specific domain (CPU or GPU).
   *
   * @param domain The domain to set (0 for CPU, 1 for GPU)
   * @param level The performance level to set
   * @return true if successful, false otherwise
   */
  private external fun nativeSetPerformanceLevel(appPtr: Long, domain: Int, level: Int): Boolean

  fun create() {
    this.dataModel = DataModel.create()
  }

  fun init(
      ctx: Context,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: List<String>,
  ) {
    // The list is copied to an array to match the native signature's Array<String>.
    appPtr_ =
        nativeInit(
            ctx,
            dataModel.getHandle(),
            apertures,
            factorOfSuggestedRenderSize,
            requiredOpenXRExtensions.toTypedArray(),
        )
  }

  /**
   * A UUID is passed as a presence flag plus its two 64-bit halves; a null uuid sends false with
   * both halves 0.
   */
  @SpatialSDKExperimentalAPI
  fun initVolume(uuid: UUID?): Boolean =
      nativeInitVolume(appPtr_, uuid != null, uuid?.getLeastSignificantBits() ?: 0L, uuid?.getMostSignificantBits() ?: 0L)

  @SpatialSDKExperimentalAPI
  fun getVolumeBoundsDimensions(): Vector3 = nativeGetVolumeBoundsDimensions(appPtr_)

  fun tick(resumed: Boolean) {
    nativeTick(appPtr_, resumed)
  }

  @SpatialSDKExperimentalAPI
  fun getFrameTiming(): FrameTiming {
    // Expected layout is predicted display time and the next one in slots 0 and 1, with optional
    // submit times in slots 2 and 3.
    val timing = nativeGetFrameTiming(appPtr_)
    if (timing.size >= 2) {
      val predictedDisplay = timing[0]
      val nextPredicted = timing[1]
      // The period is the gap between the two predictions, e.g. [1000, 12111] gives 11111; a zero
      // or negative gap is reported as 0.
      val predictedPeriod = nextPredicted - predictedDisplay
      // With only two entries, both submit values become 0, so the submit duration also comes out
      // 0.
      val submit = if (timing.size >= 4) timing[2] else 0L
      val nextSubmit = if (timing.size >= 4) timing[3] else 0L
      val submitPeriod = nextSubmit - submit
      return FrameTiming(
          predictedNextFrameIntervalBegin = predictedDisplay,
          predictedNextFrameIntervalDuration =
              if (predictedPeriod > 0) predictedPeriod else 0L,
          predictedDisplayTimeForCompositorFrameSubmit = submit,
          predictedCompositorFrameSubmitDuration =
              if (submitPeriod > 0) submitPeriod else 0L,
      )
    }
    // Fewer than two entries yields FrameTiming built from two zeros.
    return FrameTiming(0L, 0L)
  }

  fun destroy() {
    // Networking is destroyed even when the native instance is already gone, so it runs on every
    // call.
    networking?.destroy()
    if (appPtr_ != 0L) {
      nativeDestroy(appPtr_)
      // Clearing the pointer makes a second destroy skip nativeDestroy.
      appPtr_ = 0L
    }
  }

  fun runMainThreadWorkItems(): Unit {
    nativeRunMainThreadWorkItems(appPtr_, dataModel.getHandle())
  }

  fun sceneUpdateTickTime(): Unit {
    nativeSceneUpdateTickTime(appPtr_, dataModel.getHandle())
  }

  fun dataModelReset(): Unit {
    dataModel.reset()
  }

  fun networkingTick() {
    networking?.tick()
  }

  fun tickControllers(): Unit {
    nativeTickControllers(appPtr_, dataModel.getHandle())
  }

  fun tickAnimation(): Unit {
    nativeTickAnimation(appPtr_, dataModel.getHandle())
  }

  fun tickDataModel(): Unit {
    nativeTickDataModel(appPtr_, dataModel.getHandle())
  }

  fun tickTransformSystem(applyScale: Boolean): Unit {
    nativeTickTransformSystem(appPtr_, dataModel.getHandle(), applyScale)
  }

  fun tickPointers(): Unit {
    nativeTickPointers(appPtr_, dataModel.getHandle())
  }

  fun enableAABBDebugLines(enabled: Boolean): Unit {
    nativeEnableAABBDebugLines(appPtr_, enabled)
  }

  fun applyHapticFeedback(
      hand: Hand,
      amplitude: Float,
      duration: Long,
      frequency: Float,
  ): Unit {
    // The Hand is passed to native code as its side integer.
    nativeApplyHapticFeedback(appPtr_, hand.side, amplitude, duration, frequency)
  }

  fun enableInput(enabled: Boolean): Unit {
    nativeEnableInput(appPtr_, enabled)
  }

  /**
   * Set performance level for both CPU and GPU domains.
   *
   * @param level The performance level to set
   * @return true if both CPU and GPU performance level were set successfully, false otherwise
   */
  @SpatialSDKExperimentalAPI
  fun setPerformanceLevel(level: PerformanceLevel): Boolean {
    // CPU domain = 0, GPU domain = 1
    val cpuSuccess = nativeSetPerformanceLevel(appPtr_, 0, level.value)
    // The GPU call is made even when the CPU call fails, so both domains are always attempted; the
    // result is true only if both succeed.
    val gpuSuccess = nativeSetPerformanceLevel(appPtr_, 1, level.value)
    return cpuSuccess && gpuSuccess
  }
}
