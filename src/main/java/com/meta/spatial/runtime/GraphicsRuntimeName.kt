/*
 * Maps native integer codes to graphics runtime names, and any code other than 0 or 1, including
 * negatives, becomes Other.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** Identifies a graphics runtime. */
@DoNotStrip
@SpatialSDKExperimentalAPI
enum class GraphicsRuntimeName {
  Horizon,
  MHE,
  Other;

  companion object {
    fun fromValue(value: Int): GraphicsRuntimeName {
      return when (value) {
        0 -> Horizon
        1 -> MHE
        else -> Other
      }
    }
  }
}
