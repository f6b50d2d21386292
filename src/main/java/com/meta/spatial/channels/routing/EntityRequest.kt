/*
 * Gives entity requests a request–response round trip over object channels. The caller builds a
 * private response channel, attaches its reference to a copy of the request and sends that copy,
 * then waits with a timeout for one reply. The handler answers through the reference with respond
 * or tryRespond. The router overload first looks up the entity's channel and then runs the same
 * flow.
 */
package com.meta.spatial.channels.routing

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.ObjectChannels
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * A request addressed to one entity whose answer goes back through [responseChannel];
 * withResponseChannel returns a copy of the request that carries the given reference.
 */
public interface EntityRequest<Response : Any> {
  public val targetEntityId: Long
  public val responseChannel: ObjectChannelRef<Response>?

  public fun withResponseChannel(ref: ObjectChannelRef<Response>): EntityRequest<Response>
}

/**
 * Sends a response through the request's response channel reference.
 *
 * @throws IllegalStateException if the request has no response channel or it cannot be resolved
 */
public suspend fun <Response : Any> EntityRequest<Response>.respond(response: Response) {
  // The elvis operator covers two cases: a request with no reference, and a reference whose
  // resolve returns null. Both throw.
  val channel = responseChannel?.resolve()
    ?: throw IllegalStateException("No response channel on request")

  channel.send(response)
}

/**
 * Tries to send a response through the request's response channel reference.
 *
 * @return true if the response was sent, false if channel is full or unavailable
 */
public inline fun <Response : Any> EntityRequest<Response>.tryRespond(response: Response): Boolean {
  val ref = responseChannel ?: return false
  val channel = ref.resolve() ?: return false
  // Returns false in three cases: there is no reference, resolve gives null, or trySend refuses
  // the value.
  return channel.trySend(response)
}

/**
 * Convenience for creating a request-response pattern with automatic cleanup.
 *
 * @param request the request to send
 * @param timeout maximum time to wait for response
 * @return the response
 * @throws RequestTimeoutException if no response within timeout
 */
public suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> ObjectChannel<Req>.requestResponse(
  request: Req,
  timeout: Duration = 30.seconds,
): Resp {
  // The channel belongs to this call alone and is closed in the finally block, so a responder can
  // use it only while the caller is waiting.
  val responseChannel = ObjectChannels.create<Resp>(
    capacity = 0,
    onBufferOverflow = BufferOverflow.SUSPEND,
  )

  try {
    // Create request with response channel
    val requestWithChannel = request.withResponseChannel(responseChannel.toRef()) as Req
    // Only the receive below is under the timeout. A send that suspends here is not limited by it.
    send(requestWithChannel)

    // Wait for response
    return withTimeout(timeout) {
      responseChannel.receive()
    }
  } catch (e: TimeoutCancellationException) {
    // The message uses targetEntityId from the request passed in, not from the copy that was sent.
    throw RequestTimeoutException(
      "Request timed out after $timeout for entity ${request.targetEntityId}",
      e
    )
  } finally {
    // This runs on success, on timeout and on any failure of send, so the response channel never
    // outlives the call.
    responseChannel.close()
  }
}

/**
 * Extension to send a request through an EntityRouter with automatic response handling.
 *
 * @throws NoRouteException if no route exists for the entity
 */
public suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> EntityRouter<Req>.requestResponse(
  entityId: Long,
  request: Req,
  timeout: Duration = 30.seconds,
): Resp {
  // Only the registered routes are checked. An entity that has just a factory in EntityRouter has
  // no route here and throws NoRouteException.
  val channel = get(entityId)
    ?: throw NoRouteException("No route for entity $entityId")

  return channel.requestResponse(request, timeout)
}
