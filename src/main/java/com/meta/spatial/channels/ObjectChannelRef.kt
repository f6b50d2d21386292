/*
 * A reference to an in-process channel by its id; resolve finds the channel in InProcessRegistry,
 * or null once it is closed.
 */
package com.meta.spatial.channels

data class ObjectChannelRef<T>(val id: String) {
  @Suppress("UNCHECKED_CAST")
  fun resolve(): ObjectChannel<T>? = InProcessRegistry.lookup(id) as? ObjectChannel<T>
}
