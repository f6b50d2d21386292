/*
 * Stand-in for the engine application behind SpatialInterface (libMetaSpatialSDK). init hands out
 * a unique application handle; there is no compositor, so no frame timing is predicted, and no
 * volume. The transform tick places scene objects as the engine's transform system does, and the
 * controller tick hands over to the headset's controllers (HeadsetControllers); the other tick,
 * input, haptics and debug natives are not shadowed: they do nothing.
 */
package com.meta.spatial.core

import android.content.Context
import com.meta.spatial.runtime.SceneEngine
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteScaledTransform
import com.meta.spatial.vr.HeadsetControllers
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SpatialInterface::class)
class ShadowSpatialInterface {
  var performanceLevel = 0
    private set

  companion object {
    private var nextApp = 1L
  }

  @Implementation
  fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long = nextApp++

  @Implementation fun nativeTickControllers(appPtr: Long, dmPtr: Long) = HeadsetControllers.tick()

  @Implementation fun nativeGetFrameTiming(appPtr: Long): LongArray = LongArray(0)

  @Implementation fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3 = Vector3(0f)

  @Implementation
  fun nativeSetPerformanceLevel(appPtr: Long, domain: Int, level: Int): Boolean {
    performanceLevel = level
    return true
  }

  /**
   * Each scene object of an entity with a Transform goes to the entity's world pose, its Transform
   * composed up the TransformParent chain; with applyScale it also takes the composed scale.
   */
  @Implementation
  fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean) {
    val dm = ShadowDataModel.store(dmPtr).owner ?: return
    for (state in SceneEngine.sceneObjects.values) {
      val entity = Entity(dm, state.entityId)
      if (state.entityId == 0L || !entity.hasComponent<Transform>()) continue
      val (pose, scale) = getAbsoluteScaledTransform(entity, applyScale)
      state.position = pose.t
      state.rotation = pose.q
      if (applyScale) state.scale = scale
    }
  }
}
