/*
 * Wraps a kotlinx coroutine channel whose overflow behaviour is picked once from the constructor
 * policy, and serves as the receiving end of a channel. Construction registers a Messenger with
 * the broker so other processes can post Parcelable payloads. Those payloads arrive on the main
 * looper's Handler and are pushed into the same buffer through send on a background scope. Local
 * code reads through receive, tryReceive or asFlow. close sets the flag, cancels pending forwards,
 * closes the buffer and unregisters from the broker, in that order.
 */
package com.meta.spatial.channels.impl

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelBroker
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Local channel for same-process communication. Internally uses a coroutine Channel for thread safety */
class LocalChannel<T : ChannelMessage>(
    override val channelId: ChannelId,
    private val broker: ChannelBroker,
    capacity: Int = 64,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
) : Channel<T> {

  /**
   * With the default capacity of 64, SUSPEND and THROW build the same buffered channel, which
   * suspends when full. THROW differs only because send uses trySend. DROP_OLDEST evicts the
   * oldest buffered element to make room, while DROP_LATEST discards the incoming one.
   */
  private val internalChannel =
      when (onBufferOverflow) {
        BufferOverflow.SUSPEND -> kotlinx.coroutines.channels.Channel<T>(capacity)
        BufferOverflow.DROP_OLDEST ->
            kotlinx.coroutines.channels.Channel<T>(
                capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
        BufferOverflow.DROP_LATEST ->
            kotlinx.coroutines.channels.Channel<T>(
                capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST)
        BufferOverflow.THROW -> kotlinx.coroutines.channels.Channel<T>(capacity)
      }

  private var closed = false
  /**
   * SupervisorJob keeps one failed forwarding coroutine from cancelling the others.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  // Messenger for IPC bridge
  val messenger: Messenger = Messenger(IncomingHandler())

  init {
    // Property initializers and init blocks run in textual order, so messenger must stay declared
    // above this block or a null value would be registered.
    broker.register(channelId, messenger, channelId.typeToken)
  }

  override val isClosedForSend: Boolean
    get() = closed || internalChannel.isClosedForSend

  override val isClosedForReceive: Boolean
    get() = closed || internalChannel.isClosedForReceive

  override suspend fun send(value: T) {
    if (closed) {
      throw ChannelClosedException("Cannot send on closed channel: ${channelId.uuid}")
    }

    when (onBufferOverflow) {
      // trySend never suspends: with 64 unread elements in a 64-slot buffer, a 65th send fails
      // without being closed and raises ChannelFullException.
      BufferOverflow.THROW -> {
        val result = internalChannel.trySend(value)
        if (result.isSuccess) {
          return
        }
        if (result.isFailure) {
          if (result.isClosed) {
            throw ChannelClosedException("Channel closed: ${channelId.uuid}")
          } else {
            throw ChannelFullException("Channel buffer full: ${channelId.uuid}")
          }
        }
        return
      }
      else -> {
        // Under the drop policies this never suspends because the buffer always accepts. Under
        // SUSPEND it waits until a receiver frees a slot.
        try {
          internalChannel.send(value)
        } catch (e: ClosedSendChannelException) {
          throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
        }
      }
    }
  }

  /**
   * After close, elements already buffered can still be received before the closed exception, even
   * though isClosedForReceive already reports true.
   */
  override suspend fun receive(): T {
    return try {
      internalChannel.receive()
    } catch (e: ClosedReceiveChannelException) {
      throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
    }
  }

  /**
   * Returns null both when the buffer is empty and when it is closed and drained.
   */
  override fun tryReceive(): T? = internalChannel.tryReceive().getOrNull()

  /**
   * Every element goes to exactly one collector, so several collectors split the stream rather
   * than each seeing all of it.
   */
  override fun asFlow(): Flow<T> = internalChannel.receiveAsFlow()

  override fun close() {
    if (!closed) {
      closed = true
      // Cancelling the scope first stops forwards launched by the handler that have not yet run.
      scope.cancel()
      internalChannel.close()
      broker.unregister(channelId)
    }
  }

  /** Handler for messages from remote processes */
  inner class IncomingHandler : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      if (closed) return

      msg.data?.let { bundle ->
        // Set the classloader so we can unparcel subclasses of ChannelMessage
        bundle.classLoader = this@LocalChannel.javaClass.classLoader
        // The key must match the one RemoteChannelProxy writes into its Bundle.
        val payload = bundle.getParcelable<T>("channel_payload")
        if (payload != null) {
          // Forward the payload into the local channel asynchronously
          scope.launch {
            try {
              send(payload)
            } catch (e: ChannelFullException) {
              // Buffer full, message dropped
            } catch (e: ChannelClosedException) {
              // Channel closed, message dropped
            }
          }
        }
      }
    }
  }
}
