/*
 * Stand-in for the engine application behind Scene (libMetaSpatialSDK): the viewer and session
 * start poses, the view origin, passthrough and the compositor layers live in SceneEngine. The
 * other natives (lighting, audio, debug lines, mixed reality queries, display rates, runtime name
 * 0 = Horizon) are not shadowed: they do nothing and return 0, false or null.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Scene::class)
class ShadowScene {
  companion object {
    @Resetter @JvmStatic fun reset() = SceneEngine.reset()
  }

  @Implementation fun nativeGetViewerPose(appInst: Long): Pose = SceneEngine.viewerPose

  @Implementation fun nativeGetSessionStartPose(appInst: Long): Pose = SceneEngine.sessionStartPose

  @Implementation
  fun nativeResetSessionStartPose(appInst: Long) {
    SceneEngine.sessionStartPose = SceneEngine.viewerPose
  }

  @Implementation
  fun nativeSetViewOrigin(appInst: Long, x: Float, y: Float, z: Float, degRotation: Float) {
    SceneEngine.viewOrigin = floatArrayOf(x, y, z, degRotation)
  }

  @Implementation
  fun nativeEnablePassthrough(appInst: Long, passthrough: Boolean) {
    SceneEngine.passthrough = passthrough
  }

  @Implementation
  fun nativeCreateQuadLayer(
      app: Long,
      sceneSwapChain: Long,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int = SceneEngine.newLayer(PanelShapeType.QUAD, sceneSwapChain, sceneObject)

  @Implementation
  fun nativeCreateCylinderLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int = SceneEngine.newLayer(PanelShapeType.CYLINDER, sceneSwapChain, sceneObject)

  @Implementation
  fun nativeCreateEquirectLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int = SceneEngine.newLayer(PanelShapeType.EQUIRECT, sceneSwapChain, sceneObject)

  @Implementation
  fun nativeSetLayerScale(app: Long, id: Int, x: Float, y: Float, z: Float) {
    SceneEngine.layers[id]?.scale = Vector3(x, y, z)
  }

  @Implementation
  fun nativeSetLayerZIndex(app: Long, id: Int, zIndex: Int) {
    SceneEngine.layers[id]?.zIndex = zIndex
  }

  @Implementation
  fun nativeRemoveLayer(app: Long, id: Int) {
    SceneEngine.layers.remove(id)
  }
}
