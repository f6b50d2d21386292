/*
 * Gathers receive cases that pair a channel with a handler, then waits for one message across all
 * of them. onReceive only appends to the case list, so every case must be registered before
 * selectOnce runs. selectOnce merges the channels' flows and runs the matching handler on the
 * message that arrives, then stops collecting.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

// DSL for selecting events on multiple channels (like kotlinx.coroutines.select for channels).
class ChannelSelector {
    /**
     * Holds cases in registration order. PublishedApi lets the inline onReceive reach it.
     */
    @PublishedApi internal val cases = mutableListOf<SelectCase<*>>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : ChannelMessage> onReceive(
        channel: Channel<T>,
        noinline handler: suspend (T) -> Unit,
    ) {
        // The casts drop T so all cases fit one list. A handler is only ever given messages from
        // its own channel.
        cases.add(SelectCase.Receive(channel as Channel<ChannelMessage>, handler as suspend (ChannelMessage) -> Unit))
    }

    @Suppress("UNCHECKED_CAST")
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    suspend fun selectOnce() {
        data class TaggedMessage(val caseIndex: Int, val message: ChannelMessage)

        // Without this guard, first() on an empty merge would throw NoSuchElementException.
        if (cases.isEmpty()) return

        val taggedFlows = cases.mapIndexed { _, sc ->
            when (sc) {
                is SelectCase.Receive<*> -> sc.channel.asFlow().onEach { }.onEach { }
            }
        }

        // Only an immediate timeout clause is registered on the builder here
        select<Unit> {
            onTimeout(0) { }
            cases.forEachIndexed { _, sc ->
                when (sc) {
                    is SelectCase.Receive<*> -> {
                        val receive = sc as SelectCase.Receive<ChannelMessage>
                    }
                }
            }
        }

        // Route every channel's messages to its handler and stop after the first one
        val mergedFlow = cases.mapIndexed { _, sc ->
            when (sc) {
                is SelectCase.Receive<*> -> (sc.channel as Channel<ChannelMessage>).asFlow().onEach { message ->
                    (sc as SelectCase.Receive<ChannelMessage>).handler(message)
                }
            }
        }.merge()
        // Suspends until any channel emits. The handler runs in onEach before the value reaches
        // first(), which then cancels the merged collection.
        mergedFlow.first()
    }
}
