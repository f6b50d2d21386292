/*
 * A sound loaded by the engine, known by its handle, which the scene's play calls take. Loading
 * goes through the runtime of the spatial interface the VR activity installs.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SpatialInterface

@DoNotStripNative
class SceneAudioAsset private constructor(val handle: Long) {
  companion object {
    private var spatialInterface: SpatialInterface? = null

    fun setSpatialInterface(spatial: SpatialInterface) {
      spatialInterface = spatial
    }

    /** Loads a sound file by its path in the app's assets. */
    fun loadLocalFile(path: String): SceneAudioAsset =
        SceneAudioAsset(nativeLoadLocalFile(spatialInterface?.appPtr_ ?: 0L, path))

    @JvmStatic private external fun nativeLoadLocalFile(appInst: Long, path: String): Long
  }
}
