/*
 * Early system: updates the Controller entities (buttons, poses) from the device once per frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickControllerSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.tickControllers()
  }
}
