/*
 * A copy of a Vector3 that calls markDirty(this) on its Vector3Attribute whenever x, y or z really
 * changes, so in-place edits such as v.x = 1f are versioned. If the weakly held attribute has been
 * collected, the write still happens but no one is told.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedVector3(attribute: Vector3Attribute, value: Vector3) :
    Vector3(value.x, value.y, value.z) {
  private val attribute = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) {
        return
      }
      super.x = value
      this.attribute.get()?.markDirty(this)
    }

  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      this.attribute.get()?.markDirty(this)
    }

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      this.attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector3) return false
    return this.x == other.x && this.y == other.y && this.z == other.z
  }
}
