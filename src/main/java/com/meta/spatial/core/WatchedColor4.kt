/*
 * A copy of a Color4 that reports every real change of red, green, blue or alpha to the
 * Color4Attribute that made it, through markDirty(this). The attribute is held weakly, so this
 * value does not keep it alive.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedColor4(attribute: Color4Attribute, value: Color4) :
    Color4(value.red, value.green, value.blue, value.alpha) {
  private val attribute = WeakReference(attribute)

  override var red: Float
    get() = super.red
    set(value) {
      // An equal write returns early, so it changes nothing and bumps no version.
      if (super.red == value) {
        return
      }
      super.red = value
      this.attribute?.get()?.markDirty(this)
    }

  override var green: Float
    get() = super.green
    set(value) {
      if (super.green == value) {
        return
      }
      super.green = value
      this.attribute?.get()?.markDirty(this)
    }

  override var blue: Float
    get() = super.blue
    set(value) {
      if (super.blue == value) {
        return
      }
      super.blue = value
      this.attribute?.get()?.markDirty(this)
    }

  override var alpha: Float
    get() = super.alpha
    set(value) {
      if (super.alpha == value) {
        return
      }
      super.alpha = value
      this.attribute?.get()?.markDirty(this)
    }

  /**
   * Compares channels with any Color4, so a plain Color4 with the same channels counts as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Color4) return false
    return this.red == other.red &&
        this.green == other.green &&
        this.blue == other.blue &&
        this.alpha == other.alpha
  }
}
