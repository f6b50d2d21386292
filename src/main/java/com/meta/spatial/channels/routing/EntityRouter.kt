/*
 * Keeps two concurrent maps keyed by entity ID: live routes and factories that can create a route
 * later. Only send falls back to a factory. It builds the route with computeIfAbsent and then
 * keeps it. get, trySend, hasRoute and getRef read routes only. unregister and clear remove
 * entries from both maps.
 */
package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes messages to entities by ID.
 *
 * @param T The type of messages being routed
 */
public class EntityRouter<T : Any> {

  /**
   * Map of entityId to the channel that receives messages for that entity.
   */
  private val routes = ConcurrentHashMap<Long, ObjectChannel<T>>()

  /**
   * Optional factory for auto-creating channels on first access.
   */
  private val factories = ConcurrentHashMap<Long, () -> ObjectChannel<T>>()

  /**
   * Register a channel to receive messages for an entity.
   *
   * @param entityId The entity ID
   * @param channel The channel to receive messages for this entity
   * @return A function to unregister this route
   */
  public fun register(entityId: Long, channel: ObjectChannel<T>): () -> Unit {
    // Silently replaces any channel already registered for this ID. The returned closure removes
    // the route and any factory only while this channel is still the one registered for the ID.
    routes[entityId] = channel
    return { if (routes.remove(entityId, channel)) factories.remove(entityId) }
  }

  /**
   * Unregister the route for an entity.
   */
  public fun unregister(entityId: Long) {
    routes.remove(entityId)
    factories.remove(entityId)
  }

  /**
   * Get the channel for an entity, or null if not routed.
   */
  public fun get(entityId: Long): ObjectChannel<T>? {
    return routes[entityId]
  }

  /**
   * Get or create a route for an entity.
   *
   * Useful for auto-creating entity channels on first message.
   */
  public fun getOrCreate(entityId: Long, factory: () -> ObjectChannel<T>): ObjectChannel<T> {
    // An existing route is returned without calling the factory. The factories map is never
    // consulted here.
    return routes.computeIfAbsent(entityId) { factory() }
  }

  /**
   * Register a factory that creates channels on-demand for an entity.
   */
  public fun setFactory(entityId: Long, factory: () -> ObjectChannel<T>) {
    // Registering a factory does not create a route. hasRoute stays false until send or
    // getOrCreate builds the channel.
    factories[entityId] = factory
  }

  /**
   * Send a message to an entity. Creates channel if factory exists.
   *
   * @throws NoRouteException if no route exists and no factory is registered
   */
  public suspend fun send(entityId: Long, message: T) {
    // An existing route wins. Otherwise computeIfAbsent builds a channel from the factory, so
    // first sends that run at the same time share one channel. The factory stays registered
    // afterwards.
    val channel = routes[entityId]
      ?: factories[entityId]?.let { factory -> routes.computeIfAbsent(entityId) { factory() } }
      ?: throw NoRouteException("No route registered for entity: $entityId")

    channel.send(message)
  }

  /**
   * Try to send without suspending.
   *
   * @return true if sent, false if there is no route or the channel did not accept the message
   */
  public fun trySend(entityId: Long, message: T): Boolean {
    // There is no factory fallback here, so an entity that has only a factory gets false.
    val channel = routes[entityId] ?: return false
    return channel.trySend(message)
  }

  /**
   * Check if an entity has a registered route.
   */
  public fun hasRoute(entityId: Long): Boolean {
    return routes.containsKey(entityId)
  }

  /**
   * Get a serializable reference for an entity's channel.
   */
  public fun getRef(entityId: Long): ObjectChannelRef<T>? {
    return routes[entityId]?.toRef()
  }

  /**
   * Get all registered entity IDs.
   */
  public fun registeredEntities(): Set<Long> {
    // Copies the keys, so routes added or removed later do not show up in the returned set.
    return routes.keys.toSet()
  }

  /**
   * Clear all routes.
   */
  public fun clear() {
    // Only the map entries are removed. The channels themselves are not closed here.
    routes.clear()
    factories.clear()
  }
}
