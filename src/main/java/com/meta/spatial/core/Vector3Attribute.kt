/*
 * Keeps one Vector3 of a component behind a Kotlin property delegate, wrapped in a WatchedVector3
 * so that in-place edits of x, y or z are seen as well. A delegate assignment of a different
 * value, or a live edit, takes a new GlobalLastUpdate number and stamps it on this attribute and
 * its component.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector3Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector3,
) : TypedAbstractAttribute<Vector3>(key, component, attributeIndex) {

  var value = WatchedVector3(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector3 {
    // Reads fail fast when the owning component has been recycled or is old.
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector3) {
    if (this.value == value) {
      return
    }
    this.value = WatchedVector3(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    val newVal = value as Vector3
    if (this.value == newVal) {
      return
    }
    this.value = WatchedVector3(this, newVal)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return value
  }

  fun markDirty(potentialValue: WatchedVector3) {
    // Identity, not equality: a replaced WatchedVector3 still points here, and its later edits
    // must not bump the version.
    if (potentialValue === this.value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
