/*
 * Keeps a Long attribute in the component slot that init assigns it. Delegated access checks the
 * component before reading. A delegated write that differs from the current value draws one stamp
 * from GlobalLastUpdate for both version and lastMutationVersion, and so does set(Any).
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class LongAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Long,
) : TypedAbstractAttribute<Long>(key, component, attributeIndex) {

  var value: Long = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Long) {
    if (value == newValue) {
      return
    }
    value = newValue
    val identifier = GlobalLastUpdate.incAndGet()
    version = identifier
    component.lastMutationVersion = identifier
  }

  override fun set(value: Any) {
    // A non-Long argument throws ClassCastException.
    val newVal = value as Long
    if (this.value == newVal) {
      return
    }
    this.value = newVal
    val identifier = GlobalLastUpdate.incAndGet()
    version = identifier
    component.lastMutationVersion = identifier
  }

  override fun get(): Any = value
}
