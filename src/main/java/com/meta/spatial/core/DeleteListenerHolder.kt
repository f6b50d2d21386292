/*
 * Holds a delete listener for the DataModel, which keeps only a weak reference to it: the listener
 * fires as long as the caller keeps this holder.
 */
package com.meta.spatial.core

class DeleteListenerHolder(private val listener: (Long) -> Unit) {
  operator fun invoke(entityId: Long) = listener(entityId)
}
