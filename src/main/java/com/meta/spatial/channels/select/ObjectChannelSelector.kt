/*
 * Registers receive cases and waits for the first value from any of their channels, running that
 * channel's handler before returning. Each channel becomes a flow whose onEach runs the handler,
 * and the flows are merged.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

class ObjectChannelSelector {
  val cases: MutableList<ObjectSelectCase<*>> = mutableListOf()

  fun <T> onReceive(channel: ObjectChannel<T>, handler: suspend (T) -> Unit) {
    cases.add(ObjectSelectCase.Receive(channel, handler))
  }

  suspend fun selectOnce() {
    if (cases.isEmpty()) return
    val flows = cases.map { selectCase ->
      when (selectCase) {
        is ObjectSelectCase.Receive<*> -> {
          val receive = selectCase as ObjectSelectCase.Receive<Any?>
          receive.channel.asFlow().onEach { (receive.handler)(it) }
        }
      }
    }
    // first completes on the earliest element and cancels the remaining channel flows.
    flows.merge().first()
  }
}
