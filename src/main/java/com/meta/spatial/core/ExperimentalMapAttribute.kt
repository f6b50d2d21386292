/*
 * Wraps a map attribute on a component. Its version lives in the component's attributeVersions
 * array at this attribute's index, not in this object. Property delegation hands out mapDelegate,
 * while the untyped get and set work on the separate map field.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class ExperimentalMapAttribute<KeyT : Any, ValT : Any>(
    private val key: Int,
    private val component: ComponentBase,
    private val attributeIndex: Int,
) : AbstractAttribute {
  /**
   * Reads and writes go straight to the component's array, so the component sees every version
   * change.
   */
  override var version: ULong
    get() = component.attributeVersions[attributeIndex]
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  var mapDelegate = MapDelegate<KeyT, ValT>(component, this)
  var map: MutableMap<KeyT, ValT> = mutableMapOf<KeyT, ValT>()

  init {
    // Registers this attribute in the component's slot at construction.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(
      thisRef: Any?,
      property: KProperty<*>,
  ): MapDelegate<KeyT, ValT> {
    return mapDelegate
  }

  operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: MapDelegate<KeyT, ValT>,
  ) {
    mapDelegate = value
  }

  override fun set(value: Any) {
    // Replaces the whole map reference; a value that is not a MutableMap throws
    // ClassCastException.
    map = value as MutableMap<KeyT, ValT>
  }

  override fun get(): Any {
    return map
  }
}
