/*
 * Early system: calls the data model's attribute and component listeners for this frame's changes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class ProcessListenersSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.dataModel.processListeners()
  }
}
