/*
 * Holds a Long attribute of a component and stores itself in the component's attribute slot on
 * construction. The delegated getter checks that the component is neither recycled nor old before
 * returning the value. The delegated setter ignores unchanged values; otherwise it stamps one new
 * global version on both the attribute and its component, and so does the untyped set.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

/** Attribute of an entity. */
public class TimeAttribute(
    key: ComponentAttributeKey,
    component: ComponentBase,
    attributeIndex: AttributeIndex,
    initialValue: Long,
) : TypedAbstractAttribute<Long>(key, component, attributeIndex) {

  /** Value of the attribute. */
  public var value: Long = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  /** Gets the value of the attribute. */
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  /**
   * Sets the value of the attribute. This will update the last mutation version of the component.
   * If the value is the same as the current value, this will be a no-op.
   */
  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
    if (this.value == value) {
      return
    }
    this.value = value
    // One counter value is shared, so the attribute and its component report the same mutation
    // version.
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    // Throws ClassCastException for anything that is not a Long.
    val newVal = value as Long
    if (this.value == newVal) {
      return
    }
    this.value = newVal
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return value
  }
}
