/*
 * Runs an action on each emitted value and then forwards the value unchanged to output.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that taps each value before forwarding
 */
class PipeTapCollector<T>(
    private val action: suspend (T) -> Unit,
    private val output: ObjectChannel<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // If the action throws, the value is not sent.
        action(value)
        output.send(value)
    }
}
