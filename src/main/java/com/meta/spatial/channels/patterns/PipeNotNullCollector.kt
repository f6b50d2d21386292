/*
 * Sends the transform's result for each emitted value to output, dropping it when the transform
 * returns null.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that filters out null results of the transform
 */
class PipeNotNullCollector(
    private val transform: suspend (Any) -> Any?,
    private val output: ObjectChannel<Any>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val transformed = transform(value)
        // The check also smart-casts the result to Any for send.
        if (transformed != null) {
            output.send(transformed)
        }
    }
}
