/*
 * Feeds every value a flow emits through the process function and sends the result, not the
 * original, to output.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that runs one pipeline stage on each value before sending
 */
class InlinedPipeCollector<T>(
    private val output: ObjectChannel<Any>,
    private val process: suspend (Int, T) -> Any,
    private val index: Int
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The same index goes with every call.
        val transformed = process(index, value)
        output.send(transformed)
    }
}
