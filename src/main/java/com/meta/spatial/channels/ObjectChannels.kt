/*
 * Creates in-process object channels and finds them again through InProcessRegistry, which every
 * InProcessChannel joins from its own constructor. Each channel is filed under a type token built
 * from the reified element class, so discover can match by type. advertise and removeCapability
 * attach or drop free-form capability strings, which discoverByCapability matches instead. Both
 * discovery methods turn registry ids back into channels with lookup.
 */
package com.meta.spatial.channels

import com.meta.spatial.channels.exceptions.ChannelResolutionException
import com.meta.spatial.channels.impl.InProcessChannel

/**
 * Factory and discovery utilities for ObjectChannel instances.
 */
object ObjectChannels {
    /**
     * Create a new in-process object channel with the given capacity.
     *
     * Use this when producers and consumers live in the **same OS process** and you
     * want coroutine-aware back-pressure without serialization overhead. The channel
     * is automatically registered in [InProcessRegistry] so it can be discovered by
     * type token.
     *
     * Backed by a Kotlin coroutines [kotlinx.coroutines.channels.Channel].
     *
     * @param capacity Maximum number of undelivered elements in the buffer.
     * @param onBufferOverflow Behavior when the buffer is full. Defaults to
     *   [BufferOverflow.THROW], which causes [ObjectChannel.send] to throw immediately
     *   instead of suspending. Pass [BufferOverflow.DROP_OLDEST] or [BufferOverflow.DROP_LATEST]
     *   for scenarios where data loss is acceptable.
     * @return A new [ObjectChannel] instance of the requested generic type.
     */
    inline fun <reified T : Any> create(
        capacity: Int = 64,
        onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
    ): ObjectChannel<T> {
        // Kotlin has no qualified name for local or anonymous classes, so the JVM class name is
        // the fallback. discover must build the same string for matching to work. With the default
        // THROW and capacity 64, the 65th send that has not been received throws
        // ChannelFullException at once.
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
     * A rendezvous channel (capacity = 0) never buffers — every [ObjectChannel.send]
     * call suspends until a matching [ObjectChannel.receive] arrives (and vice versa).
     * This gives you **synchronous handoff** semantics.
     *
     * Use this when:
     * - Producer and consumer must be in the **same process** and hand off ownership
     *   of each token one at a time.
     * - You need the producer to block (suspend) until the consumer has actually
     *   received the token — no silent buffering.
     *
     * The channel is automatically registered in [InProcessRegistry] for discovery.
     *
     * @return A new [ObjectChannel] configured as a rendezvous (capacity-0) channel.
     */
    inline fun <reified T : Any> createRendezvous(): ObjectChannel<T> {
        // With capacity 0, InProcessChannel ignores the overflow mode both when it builds its
        // buffer and in send, so SUSPEND only states the behaviour.
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        return InProcessChannel(
            typeToken = typeToken,
            capacity = 0,
            onBufferOverflow = BufferOverflow.SUSPEND,
        )
    }

    /** Return a list of all locally registered channels whose type matches [T]. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> discover(): List<ObjectChannel<T>> {
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        // The cast is unchecked because of erasure. as? with mapNotNull skips any id whose lookup
        // yields null or an object that is not an ObjectChannel. A match needs exactly this token
        // string, so a channel created for a subtype of T is not returned.
        return InProcessRegistry.discoverByType(typeToken).mapNotNull { id ->
            InProcessRegistry.lookup(id) as? ObjectChannel<T>
        }
    }

    /**
     * Return all channels registered under the given [capability] string, regardless of type.
     * Use this when you have an opaque token but don't know the concrete type at compile time.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> discoverByCapability(capability: String): List<ObjectChannel<T>> {
        // No element type is checked here. A channel carrying another type is still returned as
        // ObjectChannel<T> and fails only when one of its elements is used as T.
        return InProcessRegistry.discoverByCapability(capability).mapNotNull { id ->
            InProcessRegistry.lookup(id) as? ObjectChannel<T>
        }
    }

    /** Advertise that the given channel provides [capability]. */
    fun advertise(channel: ObjectChannel<*>, capability: String) {
        InProcessRegistry.advertise(channel.id, capability)
    }

    /** Remove [capability] from the given channel. */
    fun removeCapability(channel: ObjectChannel<*>, capability: String) {
        InProcessRegistry.removeCapability(channel.id, capability)
    }

    /** Resolve a channel reference to its ObjectChannel instance. */
    fun <T : Any> resolve(ref: ObjectChannelRef<T>): ObjectChannel<T> {
        return ref.resolve() ?: throw ChannelResolutionException.notFound(ref.id)
    }
}
