/*
 * A Pose whose translation and rotation are wrapped as a PoseVector3 and a PoseQuaternion that
 * point back at it, so edits at either level reach the owning PoseAttribute. Replacing t or q
 * wraps the new value. An edit inside a part reports through markDirty, which forwards only if
 * that part is still current.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedPose(attribute: PoseAttribute, vt: Vector3, vq: Quaternion) : Pose(PoseVector3(vt), PoseQuaternion(vq)) {
  private val attribute = WeakReference(attribute)

  /**
   * The parent links are set here because this cannot be passed into the superclass constructor
   * call.
   */
  init {
    val t_ = super.t as PoseVector3
    val q_ = super.q as PoseQuaternion
    t_.parent = WeakReference(this)
    q_.parent = WeakReference(this)
  }

  override var t: Vector3
    get() = super.t
    set(value) {
      if (super.t == value) {
        return
      }
      super.t = PoseVector3(this, value)
      this.attribute.get()?.markDirty(this)
    }

  override var q: Quaternion
    get() = super.q
    set(value) {
      if (super.q == value) {
        return
      }
      super.q = PoseQuaternion(this, value)
      this.attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pose) return false
    return this.t == other.t &&
        this.q == other.q
  }

  fun markDirty(potentialValue: PoseQuaternion) {
    if (potentialValue === super.q) {
      this.attribute.get()?.markDirty(this)
    }
  }

  fun markDirty(potentialValue: PoseVector3) {
    if (potentialValue === super.t) {
      this.attribute.get()?.markDirty(this)
    }
  }
}
