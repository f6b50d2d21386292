/*
 * Registers one event listener on every entity the query finds when it is created.
 */
package com.meta.spatial.core

class QueryEventListenerManager<T : EventArgs>(
    query: Query,
    eventName: String,
    listener: (Entity, T) -> Unit,
) {
  init {
    query.eval().forEach { it.registerEventListener(eventName, listener) }
  }
}
