/*
 * Late system: lets the engine move scene objects to their entities' Transform, following
 * TransformParent chains. With applyScale on, it also composes Scale down the chain, and
 * ScaleSystem leaves scale to it.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickTransformSystem(private val spatial: SpatialInterface) : SystemBase() {
  var applyScale: Boolean = false

  override fun execute() {
    spatial.tickTransformSystem(applyScale)
  }
}
