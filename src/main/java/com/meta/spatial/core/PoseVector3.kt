/*
 * Vector3 whose x, y and z setters ignore writes of the current value and otherwise tell the
 * weakly held WatchedPose, so translation edits can mark the pose dirty.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

public class PoseVector3 : Vector3 {
  internal lateinit var parent: WeakReference<WatchedPose>

  public constructor(value: Vector3) : super(value.x, value.y, value.z) {}

  public constructor(parent: WatchedPose, value: Vector3) : this(value) {
    this.parent = WeakReference(parent)
  }

  override public var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) {
        return
      }
      super.x = value
      // If the WatchedPose has been collected, the write still lands but nothing is notified.
      parent.get()?.markDirty(this)
    }

  override public var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      parent.get()?.markDirty(this)
    }

  override public var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      parent.get()?.markDirty(this)
    }
}
