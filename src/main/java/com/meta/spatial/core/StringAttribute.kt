/*
 * Holds one String attribute of a component, registers itself in the component's slot array, and
 * serves as a property delegate whose setter bumps versions on real changes.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class StringAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: String,
) : TypedAbstractAttribute<String>(key, component, attributeIndex) {
  var value: String = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
    if (this.value == value) {
      return
    }
    this.value = value
    // One new global version stamps both this attribute and its component; writes of an equal
    // string leave both versions unchanged.
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun `get`(): Any = value

  /**
   * The cast throws for non-String values; like the delegate setter this path bumps both versions
   * only on a real change.
   */
  override fun set(value: Any) {
    val newVal = value as String
    if (this.value == newVal) {
      return
    }
    this.value = newVal
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }
}
