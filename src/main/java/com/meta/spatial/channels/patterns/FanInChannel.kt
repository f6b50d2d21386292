/*
 * Merges several source channels into one output channel by launching one collector per source
 * that re-sends each value into the output. Every ObjectChannel operation on the merged channel
 * delegates to the output, so reads, writes, id and ref all go to the output channel. Values only
 * flow after start is given a scope, and close shuts the sources and the output together.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * A channel that combines multiple input channels into a single output.
 *
 * Once started, values from any input channel are forwarded to the output channel.
 *
 * ## Example
 *
 * ```kotlin
 * val input1 = ObjectChannels.buffered<String>()
 * val input2 = ObjectChannels.buffered<String>()
 * val fanIn = FanInChannel(listOf(input1, input2), ObjectChannels.buffered<String>())
 *
 * GlobalScope.launch {
 *   fanIn.start(this)
 *
 *   fanIn.asFlow().collect { message ->
 *     println("Received from any input: $message")
 *   }
 * }
 *
 * input1.send("From input 1")
 * input2.send("From input 2")
 * ```
 */
class FanInChannel<T : Any>(
    private val sources: List<ObjectChannel<T>>,
    private val output: ObjectChannel<T>
) : ObjectChannel<T> {

    /**
     * Set by the first start call; later calls see it and return without launching a second set of
     * collectors.
     */
    private var started = false

    /** Start forwarding from all source channels to the output. */
    public fun start(scope: CoroutineScope) {
        if (started) return
        started = true

        sources.forEach { source ->
            scope.launch {
                // Each source has its own coroutine, so a suspended send holds back only that
                // source while the others keep forwarding.
                source.asFlow().collect { value -> output.send(value) }
            }
        }
    }

    override fun close() {
        sources.forEach { it.close() }
        output.close()
    }

    /**
     * Writes to the merged channel go straight into the output and mix with the forwarded values.
     */
    override suspend fun send(value: T) = output.send(value)

    override fun trySend(value: T): Boolean = output.trySend(value)

    override suspend fun receive(): T = output.receive()

    override fun tryReceive(): T? = output.tryReceive()

    override fun asFlow(): Flow<T> = output.asFlow()

    override val id: String
        get() = output.id

    override val isClosedForSend: Boolean
        get() = output.isClosedForSend

    override val isClosedForReceive: Boolean
        get() = output.isClosedForReceive

    override fun toRef(): ObjectChannelRef<T> = output.toRef()
}
