/*
 * Stand-in for the engine's test sync between two data models (libMetaSpatialSDK) behind
 * DataModelTestSync: tick(dataModel) copies that model's entities, keys and values into the other
 * one and deletes there what it deletes.
 */
package com.meta.spatial.core

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DataModelTestSync::class)
class ShadowDataModelTestSync {
  companion object {
    private val pairs = HashMap<Long, Pair<Long, Long>>()
    private var nextHandle = 1L

    @JvmStatic
    @Implementation
    fun nativeCreate(dm1Ptr: Long, dm2Ptr: Long): Long = nextHandle++.also { pairs[it] = dm1Ptr to dm2Ptr }

    @JvmStatic
    @Implementation
    fun nativeDestroy(syncPtr: Long) {
      pairs.remove(syncPtr)
    }

    @JvmStatic
    @Implementation
    fun nativeTick(syncPtr: Long, dmPtr: Long) {
      val (first, second) = pairs.getValue(syncPtr)
      ShadowDataModel.store(dmPtr).syncTo(ShadowDataModel.store(if (dmPtr == first) second else first))
    }
  }
}
