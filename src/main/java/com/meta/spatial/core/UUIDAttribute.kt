/*
 * Stores a UUID attribute the same way as URIAttribute: it registers itself in the component's
 * slot at attributeIndex and acts as a property delegate.
 */
package com.meta.spatial.core

import java.util.UUID
import kotlin.reflect.KProperty

class UUIDAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: UUID,
) : TypedAbstractAttribute<UUID>(key, component, attributeIndex) {
  var value: UUID = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): UUID {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: UUID) {
    // Equal values return early, so no global version is consumed and anyone comparing versions
    // sees no change.
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    // A non-UUID argument fails the cast with ClassCastException; a new value bumps both versions,
    // as setValue does.
    value as UUID
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun get(): Any {
    return this.value
  }
}
