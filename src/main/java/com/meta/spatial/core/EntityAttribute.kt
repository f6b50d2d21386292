/*
 * Holds one Entity-valued attribute of a component and acts as its property delegate; construction
 * puts it in the component's attribute slot.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

@DoNotStripAny
public class EntityAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Entity,
) : TypedAbstractAttribute<Entity>(key, component, attributeIndex) {
  @DoNotStripAny public var value: Entity = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  @DoNotStripAny
  operator fun getValue(thisRef: Any?, property: KProperty<*>): Entity {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return this.value
  }

  @DoNotStripAny
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Entity) {
    // Equal values return early, so versions change only on a real change; one new global version
    // is stamped on both the attribute and its component.
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  @DoNotStripAny
  override fun set(value: Any) {
    // Like setValue, this path bumps both versions only on a real change.
    if (this.value == value) {
      return
    }
    this.value = value as Entity
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  @DoNotStripAny override fun get(): Any = value
}
