/*
 * Wraps a native sync object built from two DataModel handles. tick passes one DataModel's handle
 * to it, and close destroys it once and zeroes the pointer, so later ticks fail.
 */
package com.meta.spatial.core

import java.io.Closeable

/**
 * This class is used to synchronize two DataModels in a test environment. It provides methods to
 * create instances, destroy them, and perform synchronization operations via JNI calls.
 *
 * @param dm1 the first DataModel instance to synchronize
 * @param dm2 the second DataModel instance to synchronize
 */
@DoNotStripNative
@SpatialSDKExperimentalAPI
class DataModelTestSync(dm1: DataModel, dm2: DataModel) : Closeable {
  @DoNotStripAny private var nativePtr: Long = nativeCreate(dm1.getHandle(), dm2.getHandle())

  fun tick(dataModel: DataModel) {
    // A zero pointer means close already ran; require then throws IllegalArgumentException.
    require(nativePtr != 0L) { "DataModelTestSync already closed" }
    nativeTick(nativePtr, dataModel.getHandle())
  }

  override fun close() {
    // The zero check makes a second close do nothing.
    if (nativePtr != 0L) {
      nativeDestroy(nativePtr)
      nativePtr = 0L
    }
  }

  companion object {
    @JvmStatic @DoNotStripAny private external fun nativeCreate(dm1Ptr: Long, dm2Ptr: Long): Long

    @JvmStatic @DoNotStripAny private external fun nativeDestroy(syncPtr: Long)

    @JvmStatic @DoNotStripAny private external fun nativeTick(syncPtr: Long, dmPtr: Long)
  }
}
