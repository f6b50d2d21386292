/*
 * A channel of plain objects inside one process, registered under an id by which references find
 * it again.
 */
package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

interface ObjectChannel<T> {
  val id: String
  val isClosedForSend: Boolean
  val isClosedForReceive: Boolean

  suspend fun send(value: T)

  fun trySend(value: T): Boolean

  suspend fun receive(): T

  fun tryReceive(): T?

  fun asFlow(): Flow<T>

  fun close()

  fun toRef(): ObjectChannelRef<T>
}
