/*
 * Stand-in for the engine's textures behind SceneTexture (libMetaSpatialSDK): a created texture
 * gets a handle, and loading a file gives one only when the app's assets hold that file. Pixel
 * uploads and clears are not shadowed and do nothing; reading the average color reports false.
 */
package com.meta.spatial.runtime

import java.io.IOException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneTexture::class)
class ShadowSceneTexture {
  companion object {
    @Implementation
    @JvmStatic
    fun nativeLoadFile(
        assetPath: String,
        magFilter: Int,
        minFilter: Int,
        mipmapMode: Int,
        addressModeU: Int,
        addressModeV: Int,
        lodBias: Float,
    ): Long =
        try {
          RuntimeEnvironment.getApplication().assets.open(assetPath).close()
          SceneEngine.newHandle()
        } catch (e: IOException) {
          0L
        }
  }

  @Implementation
  fun nativeCreateTexture(
      w: Int,
      h: Int,
      mips: Int,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float,
  ): Long = SceneEngine.newHandle()
}
