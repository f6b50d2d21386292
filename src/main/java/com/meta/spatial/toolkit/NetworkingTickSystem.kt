/*
 * Early system: lets networking send and receive its data model changes once per frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class NetworkingTickSystem(private val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.networkingTick()
  }
}
