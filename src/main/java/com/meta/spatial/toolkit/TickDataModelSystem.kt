/*
 * Lets the engine apply the frame's data model changes to its own state.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickDataModelSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.tickDataModel()
  }
}
