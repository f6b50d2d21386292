/*
 * Collects components, then calls recycle on each in one batch and empties the list.
 */
package com.meta.spatial.core

@DoNotStripAny
public class ComponentRecyler {
  private val list = mutableListOf<ComponentBase>()

  @DoNotStripAny
  public fun recycle(component: ComponentBase) {
    list.add(component)
  }

  @DoNotStripAny
  public fun recycleAll() {
    list.forEach { it.recycle() }
    list.clear()
  }
}
