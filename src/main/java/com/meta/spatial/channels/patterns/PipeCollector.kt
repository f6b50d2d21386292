/*
 * Forwards each emitted value to output after the transform, one send per value, in emission
 * order.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that transforms values before sending
 */
class PipeCollector(
    private val transform: suspend (Any) -> Any,
    private val output: ObjectChannel<Any>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // Emission waits for the transform to finish before anything is sent.
        val transformed = transform(value)
        output.send(transformed)
    }
}
