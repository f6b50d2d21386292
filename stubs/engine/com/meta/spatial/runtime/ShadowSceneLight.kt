/*
 * Stand-in for the engine's lights behind SceneLight (libMetaSpatialSDK): a created light gets a
 * handle, and binding a projection texture succeeds while the light exists. Updates and enabling
 * are not shadowed and do nothing.
 */
package com.meta.spatial.runtime

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneLight::class)
class ShadowSceneLight {
  companion object {
    @Implementation @JvmStatic fun nativeCreate(type: Int): Long = SceneEngine.newHandle()
  }

  @Implementation fun nativeSetProjectionTexture(light: Long, texture: Long): Boolean = light != 0L
}
