/*
 * Wraps ChannelSelector so callers build cases in a block and handle one message, once or in an
 * endless loop.
 */
@file:JvmName("ChannelSelectorKt")

package com.meta.spatial.channels.select

// Builds a selector with the given cases and handles a single message
suspend inline fun selectChannel(block: ChannelSelector.() -> Unit) {
    val selector = ChannelSelector()
    selector.block()
    selector.selectOnce()
}

// Repeats selectChannel forever, rebuilding the cases each round
suspend inline fun selectChannelLoop(block: ChannelSelector.() -> Unit) {
    // Never returns normally. It ends only through cancellation or an exception.
    while (true) {
        // A fresh selector each round keeps cases from piling up across iterations.
        val selector = ChannelSelector()
        selector.block()
        selector.selectOnce()
    }
}
