/*
 * Expands each emitted value into zero or more values and sends them to output in the iterable's
 * order.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that transforms one value into multiple values
 */
class PipeManyCollector(
    private val transform: suspend (Any) -> Iterable<Any>,
    private val output: ObjectChannel<Any>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        val values = transform(value)
        // An empty result sends nothing for that input.
        values.forEach { transformed -> output.send(transformed) }
    }
}
