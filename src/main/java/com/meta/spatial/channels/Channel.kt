/*
 * A channel that may cross process boundaries, identified by its ChannelId: the owning process
 * receives, any process holding a resolved reference sends.
 */
package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

interface Channel<T : ChannelMessage> {
  val channelId: ChannelId
  val isClosedForSend: Boolean
  val isClosedForReceive: Boolean

  suspend fun send(value: T)

  suspend fun receive(): T

  fun tryReceive(): T?

  fun asFlow(): Flow<T>

  fun close()
}
