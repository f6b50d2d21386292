/*
 * One case of an ObjectChannelSelector: the channel to receive from and the handler for its value.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel

sealed class ObjectSelectCase<T> {
  class Receive<T>(val channel: ObjectChannel<T>, val handler: suspend (T) -> Unit) :
      ObjectSelectCase<T>()
}
