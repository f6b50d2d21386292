/*
 * Late system: advances the engine's model animations by one frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickAnimationSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.tickAnimation()
  }
}
