/*
 * A copy of a Vector2 that calls markDirty(this) on its Vector2Attribute whenever x or y really
 * changes. Writes of an equal value are ignored, and the attribute is held through a
 * WeakReference.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedVector2(attribute: Vector2Attribute, value: Vector2) :
    Vector2(value.x, value.y) {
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

  /**
   * Equality by value with any Vector2.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector2) return false
    return this.x == other.x && this.y == other.y
  }
}
