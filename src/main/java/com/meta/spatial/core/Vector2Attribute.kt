/*
 * Keeps a Vector2 attribute wrapped in a WatchedVector2 that holds a reference back to this
 * attribute, and getValue hands out that wrapper itself. Every assignment builds a new wrapper
 * around the incoming vector, so callers holding the old wrapper no longer point at the stored
 * value.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector2Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector2,
) : TypedAbstractAttribute<Vector2>(key, component, attributeIndex) {
  var value = WatchedVector2(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector2 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector2) {
    if (this.value == value) {
      return
    }
    this.value = WatchedVector2(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    value as Vector2
    if (this.value == value) {
      return
    }
    this.value = WatchedVector2(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return this.value
  }

  /**
   * Only the wrapper currently stored can bump versions. A wrapper replaced by a later assignment
   * is ignored, so edits made through a stale reference leave the version unchanged.
   */
  fun markDirty(potentialValue: WatchedVector2) {
    if (potentialValue !== value) {
      return
    }
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }
}
