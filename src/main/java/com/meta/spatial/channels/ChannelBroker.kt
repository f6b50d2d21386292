/*
 * The registry that lets processes find each other's channels: channels are registered with the
 * Messenger that receives for them, found by id, type or advertised capability, and references are
 * resolved to sendable channels.
 */
package com.meta.spatial.channels

import android.os.Messenger

interface ChannelBroker {
  fun isConnected(): Boolean

  fun register(channelId: ChannelId, messenger: Messenger, typeToken: String)

  fun unregister(channelId: ChannelId)

  fun lookup(channelId: ChannelId): Messenger?

  suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T>

  fun discoverByType(typeToken: String): List<ChannelId>

  fun discoverByCapability(capability: String): List<ChannelId>

  fun advertise(channelId: ChannelId, capability: String)

  fun removeCapability(channelId: ChannelId, capability: String)
}
