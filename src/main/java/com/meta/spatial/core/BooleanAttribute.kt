/*
 * Stores a boolean component attribute, exposed as a Kotlin property delegate and as an integer 0
 * or 1 through get and set.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class BooleanAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Boolean,
) : TypedAbstractAttribute<Boolean>(key, component, attributeIndex) {
  var value: Boolean = initialValue
  init {
    // Registers itself in the component's slot at attributeIndex, replacing any previous occupant.
    component.attributeSlots[attributeIndex] = this
  }
  operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
    // Only a real change bumps the global version and marks the component as mutated.
    if (this.value == value) return
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  /**
   * Untyped set expects an Int, treating any nonzero as true, and like setValue it bumps both
   * versions only on a real change.
   */
  override fun set(value: Any) {
    val input = (value as Int) != 0
    if (this.value == input) return
    this.value = input
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return if (value) 1 else 0
  }
}
