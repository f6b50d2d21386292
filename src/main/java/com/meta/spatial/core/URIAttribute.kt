/*
 * Holds a Uri attribute and serves as a Kotlin property delegate; construction registers it in the
 * component's attributeSlots. A delegate write that changes the value draws a fresh global version
 * and stamps both the attribute and the component, and so does the untyped set.
 */
package com.meta.spatial.core

import android.net.Uri
import kotlin.reflect.KProperty

class URIAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Uri,
) : TypedAbstractAttribute<Uri>(key, component, attributeIndex) {
  var value: Uri = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Uri {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Uri) {
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  /**
   * The cast throws ClassCastException for a non-Uri argument; like setValue, a real change draws
   * a new version here.
   */
  override fun set(value: Any) {
    value as Uri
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
