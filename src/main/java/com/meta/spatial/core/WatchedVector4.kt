/*
 * A copy of a Vector4 that reports real changes to x, y, z or w to its Vector4Attribute through
 * markDirty(this). Vector4 methods such as add or normalize return plain Vector4 objects, so only
 * property writes, or setX through setW called on this object, are watched.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedVector4(attribute: Vector4Attribute, value: Vector4) :
    Vector4(value.x, value.y, value.z, value.w) {
  private val attribute = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // An equal write returns early, so it neither changes the value nor bumps a version.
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

  override var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) {
        return
      }
      super.w = value
      this.attribute.get()?.markDirty(this)
    }

  /**
   * Equality by value with any Vector4, wrapped or plain.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector4) return false
    return this.x == other.x &&
        this.y == other.y &&
        this.z == other.z &&
        this.w == other.w
  }
}
