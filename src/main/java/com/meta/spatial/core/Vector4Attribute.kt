/*
 * Stores a component's Vector4 behind a property delegate, wrapped in a WatchedVector4 that
 * reports in-place edits. Delegate assignments of a different value and live edits both take a
 * fresh GlobalLastUpdate number for this attribute's version and the component's
 * lastMutationVersion, and so does set() on a real change.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector4Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector4,
) : TypedAbstractAttribute<Vector4>(key, component, attributeIndex) {

  var value = WatchedVector4(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector4) {
    // An equal value, compared component by component, returns early so no version number is used.
    if (this.value == value) {
      return
    }
    this.value = WatchedVector4(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    val newVal = value as Vector4
    if (this.value == newVal) {
      return
    }
    this.value = WatchedVector4(this, newVal)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return value
  }

  fun markDirty(potentialValue: WatchedVector4) {
    // Only the wrapper held now counts. A wrapper from before a reassignment is ignored.
    if (potentialValue === this.value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
