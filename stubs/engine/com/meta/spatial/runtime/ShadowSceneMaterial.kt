/*
 * Stand-in for the engine's materials behind SceneMaterial (libMetaSpatialSDK): every created
 * material gets a handle. The setters are not shadowed: nothing is drawn, and SceneMaterial keeps
 * the values it was given.
 */
package com.meta.spatial.runtime

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneMaterial::class)
class ShadowSceneMaterial {
  companion object {
    @Implementation
    @JvmStatic
    fun nativeCreate(texture: Long, alphaMode: Int, shader: String): Long = SceneEngine.newHandle()

    @Implementation
    @JvmStatic
    fun nativeCreateCustom(shader: String, attributeNames: Array<String>, attributeTypes: IntArray): Long =
        SceneEngine.newHandle()

    @Implementation
    @JvmStatic
    fun nativeCreateDepthOnly(writeDepth: Boolean): Long = SceneEngine.newHandle()
  }
}
