/*
 * Stores a Float in a component's slot and serves as its property delegate. Delegated reads first
 * check the component's state. A delegated write that changes the value stamps both the attribute
 * and the component with a fresh GlobalLastUpdate value, and set(Any) stamps the same way.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class FloatAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Float,
) : TypedAbstractAttribute<Float>(key, component, attributeIndex) {

  var value: Float = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Float) {
    if (value == newValue) {
      return
    }
    value = newValue
    val identifier = GlobalLastUpdate.incAndGet()
    version = identifier
    component.lastMutationVersion = identifier
  }

  override fun set(value: Any) {
    // A non-Float argument throws ClassCastException.
    val newVal = value as Float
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
