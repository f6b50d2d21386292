/*
 * One case of a ChannelSelector: the channel to receive from and the handler for its message.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage

sealed class SelectCase<T : ChannelMessage> {
  class Receive<T : ChannelMessage>(val channel: Channel<T>, val handler: suspend (T) -> Unit) :
      SelectCase<T>()
}
