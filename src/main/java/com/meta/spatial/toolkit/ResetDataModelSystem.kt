/*
 * Late system: clears the data model's per-frame change tracking after every system has run.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class ResetDataModelSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.dataModelReset()
  }
}
