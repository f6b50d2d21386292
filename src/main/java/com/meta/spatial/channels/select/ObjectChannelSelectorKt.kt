/*
 * Builder-style entry points over ObjectChannelSelector: one call configures a fresh selector
 * through the block and waits for a single event, and the looping variant repeats that without
 * end.
 */
@file:JvmName("ObjectChannelSelectorKt")

package com.meta.spatial.channels.select

/**
 * Waits for exactly one of the registered channel events and executes its corresponding suspend
 * handler.
 *
 * 1. Creates an `ObjectChannelSelector` builder.
 * 2. Invites you to configure the selector using the provided `block` (e.g., `onReceive`).
 * 3. Waits for a value from *any* registered channel, executes its handler, and then completes.
 */
suspend inline fun selectObjectChannel(block: ObjectChannelSelector.() -> Unit) {
  // apply runs block on the new selector so its onReceive calls register cases before selectOnce
  // suspends.
  ObjectChannelSelector().apply(block).selectOnce()
}

/**
 * Repeatedly waits for any of the registered channel events, invokes the corresponding suspend
 * handler, and then repeats the ObjectChannelSelector.
 *
 * Unlike `selectObjectChannel`, this function does not return after a single event. The selector is
 * recreated for every iteration, so callers should register handlers inside the lambda.
 *
 * 1. Enters an infinite loop.
 * 2. Creates a new `ObjectChannelSelector` on every iteration via the `block`.
 * 3. Executes one handler and then immediately loops again.
 */
suspend inline fun selectObjectChannelLoop(block: ObjectChannelSelector.() -> Unit) {
  // The loop never exits on its own; it ends only when the calling coroutine is cancelled or a
  // handler throws.
  while (true) {
    selectObjectChannel(block)
  }
}
