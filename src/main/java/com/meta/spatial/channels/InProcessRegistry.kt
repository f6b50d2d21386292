package com.meta.spatial.channels

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe registry for managing channels within the local process.
 *
 * This registry maintains a concurrent map of channel IDs to their corresponding
 * ObjectChannel instances, enabling channel discovery and lookup operations.
 * All operations are thread-safe and can be called from multiple threads concurrently.
 */
object InProcessRegistry {
    private val channels = ConcurrentHashMap<String, ObjectChannel<*>>()
    private val typeIndex = ConcurrentHashMap<String, MutableSet<String>>()
    private val capabilityIndex = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Registers a channel in the registry.
     *
     * @param channel The ObjectChannel to register
     * @param typeToken Type token used for discovery
     */
    fun register(channel: ObjectChannel<*>, typeToken: String) {
        channels[channel.id] = channel
        typeIndex.getOrPut(typeToken) { ConcurrentHashMap.newKeySet() }.add(channel.id)
    }

    /**
     * Unregisters a channel from the registry.
     *
     * @param id The channel ID to unregister
     */
    fun unregister(id: String) {
        channels.remove(id)
        typeIndex.values.forEach { it.remove(id) }
        capabilityIndex.values.forEach { it.remove(id) }
    }

    /**
     * Looks up a channel by ID.
     *
     * Returns null if the channel ID is not found in the registry.
     *
     * @param id The channel ID to look up
     * @return The ObjectChannel if found, null otherwise
     */
    fun lookup(id: String): ObjectChannel<*>? = channels[id]

    /**
     * Discovers channel IDs by message type.
     *
     * @param typeToken The type token to filter by
     * @return List of channel IDs matching the type, empty list if none found
     */
    fun discoverByType(typeToken: String): List<String> =
        typeIndex[typeToken]?.toList() ?: emptyList()

    /**
     * Advertises a capability for a channel.
     *
     * @param id The channel ID
     * @param capability The capability string to advertise
     */
    fun advertise(id: String, capability: String) {
        if (channels.containsKey(id)) {
            capabilityIndex.getOrPut(capability) { ConcurrentHashMap.newKeySet() }.add(id)
        }
    }

    /**
     * Removes a capability from a channel.
     *
     * @param id The channel ID
     * @param capability The capability string to remove
     */
    fun removeCapability(id: String, capability: String) {
        capabilityIndex[capability]?.remove(id)
    }

    /**
     * Discovers channel IDs by capability.
     *
     * @param capability The capability string to filter by
     * @return List of channel IDs with the given capability, empty list if none found
     */
    fun discoverByCapability(capability: String): List<String> =
        capabilityIndex[capability]?.toList() ?: emptyList()

    /**
     * Clears all channels, type indices, and capability indices from the registry.
     */
    internal fun clear() {
        channels.clear()
        typeIndex.clear()
        capabilityIndex.clear()
    }
}
