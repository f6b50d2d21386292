/*
 * Stand-in for the engine's sound loading behind SceneAudioAsset (libMetaSpatialSDK): every
 * loaded sound gets a handle. Sounds are never played.
 */
package com.meta.spatial.runtime

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneAudioAsset::class)
class ShadowSceneAudioAsset {
  companion object {
    @Implementation
    @JvmStatic
    fun nativeLoadLocalFile(appInst: Long, path: String): Long = SceneEngine.newHandle()
  }
}
