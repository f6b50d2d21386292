/*
 * Late system: advances the scene's clock for this frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class SceneUpdateTickTimeSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.sceneUpdateTickTime()
  }
}
