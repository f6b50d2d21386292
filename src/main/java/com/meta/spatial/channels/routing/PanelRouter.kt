/*
 * Routes typed messages to channels registered per entity ID, keeping one EntityRouter per message
 * class in a concurrent map so one entity ID can hold separate channels for different message
 * types. Every typed operation looks up or lazily creates the router for its reified type and
 * delegates to it. The request function builds a one-shot request/reply exchange on top of send:
 * it sends the request with a fresh reply channel attached, then waits for a single reply under a
 * timeout.
 */
package com.meta.spatial.channels.routing

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.impl.InProcessChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Public API for panel-specific operations.
 *
 * PanelRouter provides type-safe access to entity-based panel communication.
 * All panel operations are bound to a specific type for compile-time safety.
 *
 * Usage:
 * ```kotlin
 * // Register a panel
 * PanelRouter.default.register<MyCommand>(entityId, commandChannel)
 *
 * // Send command
 * PanelRouter.default.send<MyCommand>(entityId, MyCommand.DoSomething)
 *
 * // Clear all panels
 * PanelRouter.default.clearAll()
 * ```
 */
class PanelRouter {
  // Per-type EntityRouter instances
  @PublishedApi internal val routers = ConcurrentHashMap<KClass<*>, EntityRouter<*>>()

  /** Get or create a typed EntityRouter for the specified type */
  inline fun <reified T : Any> router(): EntityRouter<T> {
    // computeIfAbsent creates at most one router per class even under concurrent first calls, and
    // the unchecked cast holds because each KClass key only ever receives an EntityRouter built
    // for that same T.
    return routers.computeIfAbsent(T::class) { EntityRouter<T>() } as EntityRouter<T>
  }

  /**
   * Register a typed panel channel.
   *
   * @return Unregister function
   */
  inline fun <reified T : Any> register(entityId: Long, channel: ObjectChannel<T>): () -> Unit =
      router<T>().register(entityId, channel)

  /** Unregister a panel channel */
  inline fun <reified T : Any> unregister(entityId: Long) = router<T>().unregister(entityId)

  /** Get a panel channel for direct access */
  inline fun <reified T : Any> get(entityId: Long): ObjectChannel<T>? = router<T>().get(entityId)

  /** Send a command to a panel (type-safe). */
  suspend inline fun <reified T : Any> send(entityId: Long, command: T) =
      router<T>().send(entityId, command)

  /** Try to send without suspending. */
  inline fun <reified T : Any> trySend(entityId: Long, command: T): Boolean =
      router<T>().trySend(entityId, command)

  /**
   * Execute a request/response with automatic response channel allocation.
   *
   * Automatically allocates a response channel, sends the request with embedded response channel,
   * and waits for the response with timeout.
   *
   * @param request The request to send (must implement EntityRequest)
   * @param timeout Timeout duration after which RequestTimeoutException is thrown
   * @return The response from the panel
   * @throws NoRouteException if no panel is registered for the entity
   * @throws RequestTimeoutException if timeout expires before response
   */
  suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> request(
      entityId: Long,
      request: Req,
      timeout: Duration = 30.toDuration(DurationUnit.SECONDS),
  ): Resp {
    // The lookup is keyed by the request class Req, so the panel must have been registered under
    // Req's type, not Resp's.
    val channel =
        router<Req>().get(entityId) ?: throw NoRouteException("No route for entity $entityId")

    // Rendezvous response channel typed by the response class name
    val responseChannel: ObjectChannel<Resp> =
        InProcessChannel<Resp>(
            typeToken = (Resp::class.qualifiedName ?: Resp::class.java.name)!!,
            capacity = 0,
            onBufferOverflow = BufferOverflow.SUSPEND,
        )

    // Capacity 0 makes the reply channel a rendezvous, so the responder's send suspends until this
    // coroutine receives.
    return try {
      // The request travels with only a ref to the reply channel, which the panel uses to answer.
      val requestWithChannel = request.withResponseChannel(responseChannel.toRef()) as Req
      channel.send(requestWithChannel)
      // Only the wait for the reply is bounded by the timeout; a send that suspends on a full
      // panel channel is not covered by it.
      withTimeout(timeout) { responseChannel.receive() }
    } catch (e: TimeoutCancellationException) {
      // The coroutine timeout is turned into RequestTimeoutException, so callers catch a domain
      // exception instead of a cancellation.
      throw RequestTimeoutException(
          "Request timed out after $timeout for entity ${request.targetEntityId}",
          e,
      )
    } finally {
      // Runs on success, timeout and send failure alike, so each call closes the reply channel it
      // allocated.
      responseChannel.close()
    }
  }

  /** Check if a panel exists */
  inline fun <reified T : Any> hasPanel(entityId: Long): Boolean = router<T>().hasRoute(entityId)

  /** Get a panel ref for Activity lifecycle (explicit type version) */
  inline fun <reified T : Any> getRef(entityId: Long): ObjectChannelRef<T>? =
      router<T>().getRef(entityId)

  /** Clear all routes of a specific type */
  inline fun <reified T : Any> clearType() = router<T>().clear()

  /** Clear all routes (all types) */
  fun clearAll() {
    // Routers are emptied before the map is cleared, so routers already held by callers lose their
    // routes too; later router() calls create fresh ones.
    routers.values.forEach { it.clear() }
    routers.clear()
  }

  /**
   * The default instance is shared; other PanelRouter() instances keep separate maps and see none
   * of its routes.
   */
  companion object {
    // Singleton instance
    val default = PanelRouter()
  }
}
