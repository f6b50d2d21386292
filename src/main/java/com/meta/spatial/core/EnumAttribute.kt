/*
 * Holds one enum value for a component slot. Property delegation reads it after recycled and stale
 * checks and writes it with a version bump. The untyped get and set instead exchange the enum's
 * ordinal as an Int.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class EnumAttribute<T : Enum<T>>(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    private val enumClass: Class<T>,
    initialValue: T,
) : TypedAbstractAttribute<T>(key, component, attributeIndex) {
  var value = initialValue

  init {
    // Registers this attribute in the component's slot at construction, so the component can reach
    // it by index.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    if (this.value == value) {
      return
    }
    this.value = value
    // One new global version is shared by this attribute and its component's last mutation marker;
    // an equal value returns earlier and leaves both unchanged.
    val newVersion = GlobalLastUpdate.incAndGet()
    version = newVersion
    component.lastMutationVersion = newVersion
  }

  override fun set(value: Any) {
    // The Int is used as an ordinal, so 2 picks the third constant.
    val newVal = enumClass.getEnumConstants()[value as Int]
    if (this.value == newVal) {
      return
    }
    this.value = newVal
  }

  override fun get(): Any {
    return value.ordinal
  }
}
