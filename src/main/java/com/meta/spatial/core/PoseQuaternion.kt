/*
 * Quaternion whose component setters skip unchanged writes and otherwise report themselves to a
 * WatchedPose held through a weak reference, so edits to a pose's rotation reach its versioning.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

public class PoseQuaternion : Quaternion {
  /**
   * Only the two-argument constructor assigns this, so a changing write on an instance built
   * without it throws; once the WatchedPose is collected, writes go unreported.
   */
  internal lateinit var parent: WeakReference<WatchedPose>

  public constructor(value: Quaternion) : super(value.w, value.x, value.y, value.z) {}

  public constructor(parent: WatchedPose, value: Quaternion) : this(value) {
    this.parent = WeakReference(parent)
  }

  override public var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) {
        return
      }
      super.x = value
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
  override public var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) {
        return
      }
      super.w = value
      parent.get()?.markDirty(this)
    }
}
