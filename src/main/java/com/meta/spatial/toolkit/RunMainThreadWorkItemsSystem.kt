/*
 * Early system: runs the work items the engine queued for the main thread, first in each frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class RunMainThreadWorkItemsSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.runMainThreadWorkItems()
  }
}
