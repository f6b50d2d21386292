/*
 * Binds one Color4 attribute slot of a component, registering itself in attributeSlots on
 * construction and acting as a property delegate. Writes through the delegate or markDirty stamp a
 * fresh GlobalLastUpdate value on both this attribute and the component, which
 * ComponentBase.hasAttributeChanges then detects. get and set exchange the color as a Vector4.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Color4Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Color4,
) : TypedAbstractAttribute<Color4>(key, component, attributeIndex) {
  var value: WatchedColor4 = WatchedColor4(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Color4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Color4) {
    // Uses Color4 equality on clamped channels, so assigning an equal color leaves the versions
    // unchanged.
    if (this.value != value) {
      this.value = WatchedColor4(this, value)
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }

  override fun set(value: Any) {
    // Only a Vector4 is accepted, with x, y, z and w mapping to red, green, blue and alpha; any
    // other type throws ClassCastException.
    value as Vector4
    val newVal = Color4(value.x, value.y, value.z, value.w)
    if (this.value != newVal) {
      this.value = WatchedColor4(this, newVal)
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }

  override fun get(): Any {
    return Vector4(value.red, value.green, value.blue, value.alpha)
  }

  fun markDirty(potentialValue: WatchedColor4) {
    // Identity check: a WatchedColor4 that a later assignment has replaced no longer matches, so a
    // change reported through it bumps nothing.
    if (potentialValue === value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
