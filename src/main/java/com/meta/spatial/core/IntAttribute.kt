/*
 * Holds an Int attribute that init registers in its component's slot and that is used as a
 * delegated property. Reads check whether the component is recycled or old. A delegated write of a
 * different value updates version and the component's lastMutationVersion from one new global
 * stamp, as set(Any) does.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class IntAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Int,
) : TypedAbstractAttribute<Int>(key, component, attributeIndex) {

  var value: Int = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Int) {
    if (value == newValue) {
      return
    }
    value = newValue
    val identifier = GlobalLastUpdate.incAndGet()
    version = identifier
    component.lastMutationVersion = identifier
  }

  override fun set(value: Any) {
    val newVal = value as Int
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
