package com.meta.spatial.channels.impl

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.withContext

/** Remote channel proxy for cross-process communication via Messenger */
class RemoteChannelProxy<T : ChannelMessage>(
    override val channelId: ChannelId,
    private val remoteMessenger: Messenger,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
) : Channel<T> {

  /**
   * Volatile because the flag is written by close on any caller thread and by send on the main
   * dispatcher.
   */
  @Volatile private var closed = false

  override val isClosedForSend: Boolean
    get() = closed

  /**
   * Always true because the proxy never holds messages of its own.
   */
  override val isClosedForReceive: Boolean
    get() = true

  override suspend fun send(value: T) {
    // Running every send on the main thread serializes the closed check and the delivery across
    // callers.
    withContext(Dispatchers.Main) {
      if (closed) {
        throw ChannelClosedException("Remote channel closed: ${channelId.uuid}")
      }

      val message = Message.obtain()
      val bundle = Bundle().apply { putParcelable("channel_payload", value) }
      message.data = bundle

      try {
        remoteMessenger.send(message)
      } catch (e: DeadObjectException) {
        // DeadObjectException is a subclass of RemoteException, so it must be caught first.
        // Otherwise process death would be handled as an overflow and the proxy would never close.
        closed = true
        throw ChannelClosedException("Remote process died for channel: ${channelId.uuid}", e)
      } catch (e: RemoteException) {
        // Handle buffer overflow based on policy
        when (onBufferOverflow) {
          BufferOverflow.SUSPEND -> {
            // For suspend, we just throw since Messenger doesn't support backpressure
            throw ChannelFullException("Remote channel not accepting messages: ${channelId.uuid}", e)
          }
          BufferOverflow.THROW -> {
            throw ChannelFullException("Failed to send to remote channel: ${channelId.uuid}", e)
          }
          // send returns normally, so the caller cannot tell the value was lost.
          BufferOverflow.DROP_OLDEST,
          BufferOverflow.DROP_LATEST -> {
            // Message dropped, which matches the policy
          }
        }
      }
    }
  }

  /**
   * Always throws, whatever the state of the proxy.
   */
  override suspend fun receive(): T {
    throw UnsupportedOperationException(
        "Cannot receive on a remote channel proxy. " +
            "Only the local channel owner can receive messages."
    )
  }

  override fun tryReceive(): T? = null

  override fun asFlow(): Flow<T> = emptyFlow()

  /**
   * Only the local flag changes. The remote owner is not notified and stays registered.
   */
  override fun close() {
    closed = true
  }
}
