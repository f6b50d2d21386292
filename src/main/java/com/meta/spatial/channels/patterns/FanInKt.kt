/*
 * Builds merged channels from a list of channels. fanIn wraps the list in a FanInChannel over a
 * fresh 64-slot buffer, and the scoped overload also starts it. fanInMap launches its own
 * collectors instead, transforming each value before sending it.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Create a fan-in from multiple channels.
 * Combines all source channels into a single output.
 */
public inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(): ObjectChannel<T> {
    // An empty list gets a plain buffer that is already closed, so a consumer sees the end at once
    // instead of waiting.
    return if (isEmpty()) {
        // Return a closed empty channel
        ObjectChannels.create<T>(capacity = 64, onBufferOverflow = BufferOverflow.THROW).also { it.close() }
    } else {
        FanInChannel(this, ObjectChannels.create<T>(capacity = 64, onBufferOverflow = BufferOverflow.SUSPEND))
    }
}

/**
 * Create a fan-in and start it.
 */
public inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(scope: CoroutineScope): ObjectChannel<T> {
    // The type check skips start for the closed channel from an empty list.
    return fanIn<T>().also { if (it is FanInChannel<T>) it.start(scope) }
}

/**
 * Create a fan-in with a combiner function.
 */
public inline fun <reified T : Any, reified R : Any> List<ObjectChannel<T>>.fanInMap(
    scope: CoroutineScope,
    crossinline combiner: suspend (index: Int, value: T) -> R
): ObjectChannel<R> {
    val output = ObjectChannels.create<R>(capacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
    // The index is the source's list position, so the combiner gets 1 for values from the second
    // channel.
    forEachIndexed { index, source ->
        scope.launch {
            source.asFlow().collect { value ->
                output.send(combiner(index, value))
            }
        }
    }
    return output
}
