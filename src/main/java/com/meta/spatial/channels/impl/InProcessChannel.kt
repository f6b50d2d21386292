/*
 * Implements ObjectChannel on a kotlinx.coroutines Channel whose buffering is fixed at
 * construction, and registers itself in InProcessRegistry under its type token. A volatile closed
 * flag and a ReentrantLock coordinate sending with closing. close sets the flag, closes the inner
 * channel and unregisters in one locked step. Receiving goes straight to the inner channel without
 * the lock.
 */
package com.meta.spatial.channels.impl

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.InProcessRegistry
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * In-process ObjectChannel implementation backed by kotlinx.coroutines.
 *
 * Features:
 * - Coroutine-aware concurrency
 * - Natural back-pressure through buffer capacity
 * - Automatic registration in InProcessRegistry
 *
 * @param T The type of elements in the channel
 * @property id Unique identifier for the channel
 * @property typeToken Fully qualified class name for type checking
 * @property capacity The maximum number of elements in the channel's buffer.
 *   Use 0 for synchronous (rendezvous) handoff. A capacity of 0 has no
 *   buffer overflow strategy — the sender always blocks until a receiver is ready.
 * @property onBufferOverflow Buffer overflow behaviour (ignored for rendezvous)
 */
class InProcessChannel<T : Any>(
  override val id: String = UUID.randomUUID().toString(),
  private val typeToken: String,
  private val capacity: Int = 64,
  private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
) : ObjectChannel<T> {

  /**
   * Written only by close, under the lock. It is volatile so that the unlocked reads in the
   * getters and the second check in send see it.
   */
  @Volatile private var closed = false

  /**
   * True when this channel was created in rendezvous mode (capacity = 0).
   *
   * In rendezvous mode:
   * - [send] always **blocks** (suspends) until the receiver calls [receive].
   * - [trySend] delivers only when a consumer is already waiting.
   * - No buffering occurs — the sender and receiver are lock-stepped.
   */
  val isRendezvous: Boolean = capacity == 0

  /**
   * Capacity 0 is tested first, so a rendezvous channel is built even when a drop mode is passed.
   * THROW has no kotlinx counterpart and falls to the suspending else branch; send enforces it
   * with trySend.
   */
  private val internalChannel =
      when {
        capacity == 0 ->
            Channel<T>(Channel.RENDEZVOUS) // strict handoff — no buffering
        onBufferOverflow == BufferOverflow.SUSPEND -> Channel<T>(capacity)
        onBufferOverflow == BufferOverflow.DROP_OLDEST ->
            Channel<T>(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
        onBufferOverflow == BufferOverflow.DROP_LATEST ->
            Channel<T>(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST)
        else -> Channel<T>(capacity) // default to suspend for kotlinx.coroutines behavior
      }

  private val lock = ReentrantLock()

  init {
    // Register this channel in the global registry for discovery
    InProcessRegistry.register(this, typeToken)
  }

  override val isClosedForSend: Boolean
    get() = closed || internalChannel.isClosedForSend

  /**
   * Becomes true as soon as close runs, even while receive and tryReceive can still return
   * elements that were buffered before closing.
   */
  override val isClosedForReceive: Boolean
    get() = closed || internalChannel.isClosedForReceive

  override suspend fun send(value: T) {
    lock.withLock {
      if (closed) {
        throw ChannelClosedException("Cannot send on closed channel: $id")
      }

      // Handle THROW behavior for full buffer (non-rendezvous channels only)
      if (!isRendezvous && onBufferOverflow == BufferOverflow.THROW) {
        val result = internalChannel.trySend(value)
        if (result.isFailure) {
          if (result.isClosed) {
            throw ChannelClosedException("Channel closed: $id")
          }
          throw ChannelFullException("Channel buffer full: $id")
        }
        // This return leaves send itself; withLock releases the lock on the way out.
        return
      }
    }

    // For SUSPEND, DROP_OLDEST, DROP_LATEST, or rendezvous (capacity = 0), use
    // kotlinx.coroutines behavior. Rendezvous channels always suspend until a
    // receiver is ready — the capacity-0 Channel from kotlinx implements this
    // directly.
    if (closed) {
      throw ChannelClosedException("Cannot send on closed channel: $id")
    }

    // The suspending send runs outside the lock, so a waiting sender never blocks close or
    // trySend. close can still run between the check above and this call; that surfaces as
    // ClosedSendChannelException and is rethrown as ChannelClosedException.
    try {
      internalChannel.send(value)
    } catch (e: ClosedSendChannelException) {
      throw ChannelClosedException("Channel closed: $id", e)
    }
  }

  override fun trySend(value: T): Boolean {
    // Returns false when closed, when the buffer is full, or in rendezvous mode when no receiver
    // is already waiting. With DROP_OLDEST or DROP_LATEST, the inner trySend succeeds even when
    // the buffer is full.
    return lock.withLock {
      if (closed) {
        false
      } else {
        // For rendezvous, trySend delivers only when a receiver is already waiting.
        // For buffered channels, it succeeds when buffer space is available.
        internalChannel.trySend(value).isSuccess
      }
    }
  }

  override suspend fun receive(): T {
    try {
      // There is no closed check, so buffered elements are still returned after close. The
      // exception appears only once the buffer is drained.
      return internalChannel.receive()
    } catch (e: ClosedReceiveChannelException) {
      throw ChannelClosedException("Channel closed: $id", e)
    }
  }

  override fun tryReceive(): T? {
    // Returns null both for an empty buffer and for a closed, drained channel, so null alone does
    // not mean closed.
    return internalChannel.tryReceive().getOrNull()
  }

  override fun asFlow(): Flow<T> {
    // Each element reaches only one consumer, so several collectors, or a collector alongside
    // receive calls, split the stream. The flow completes once the channel is closed and drained.
    return internalChannel.receiveAsFlow()
  }

  override fun close() {
    lock.withLock {
      // A second close finds the flag set and does nothing, so the inner close and unregister run
      // exactly once.
      if (!closed) {
        closed = true
        internalChannel.close()
        InProcessRegistry.unregister(id)
      }
    }
  }

  override fun toRef(): ObjectChannelRef<T> {
    return ObjectChannelRef(id = id)
  }

  companion object {
    /**
     * Create a channel with the given type.
     *
     * Convenience factory that extracts the type token from the reified type parameter.
     *
     * @param capacity Channel buffer size (0 for rendezvous handoff)
     * @param onBufferOverflow Overflow strategy (ignored for rendezvous)
     */
    inline fun <reified T : Any> create(
      capacity: Int = 64,
      onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
    ): InProcessChannel<T> {
      val typeToken = T::class.qualifiedName ?: T::class.java.name
      return InProcessChannel(
          typeToken = typeToken,
          capacity = capacity,
          onBufferOverflow = onBufferOverflow,
      )
    }

    /**
     * Create a rendezvous-mode channel that hands off tokens strictly one-at-a-time.
     *
     * Equivalent to [create] with capacity 0. The send suspends until
     * a receiver is ready, and receive suspends until a sender is ready.
     */
    inline fun <reified T : Any> createRendezvous(): InProcessChannel<T> {
      val typeToken = T::class.qualifiedName ?: T::class.java.name
      return InProcessChannel(
          typeToken = typeToken,
          capacity = 0, // RENDEZVOUS
          onBufferOverflow = BufferOverflow.SUSPEND,
      )
    }
  }
}
