/*
 * Android bound service that keeps a registry of channels, keyed by each ChannelId's uuid string,
 * and serves it to clients through an IChannelBroker binder stub. Registering stores a
 * ChannelBinding that holds the client's Messenger, its type token and a concurrent capability
 * set. It also links a death recipient to the messenger's binder, so the entry of a client whose
 * process dies is dropped. Lookup and discovery read the concurrent maps directly, while
 * unregister, binder death and onDestroy remove entries.
 */
package com.meta.spatial.channels

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Android Service that acts as the broker for channel management.
 */
class ChannelBrokerService : Service() {

    companion object {
        private const val TAG = "ChannelBrokerService"
    }

    // Thread-safe storage for registered channels
    private val channels = ConcurrentHashMap<String, ChannelBinding>()
    /**
     * Keyed by the client's binder so that unregister can find and unlink the recipient that was
     * linked at registration.
     */
    private val deathRecipients = ConcurrentHashMap<IBinder, IBinder.DeathRecipient>()

    private val binder = object : IChannelBroker.Stub() {
        
        override fun registerChannel(channelId: ChannelId, messenger: Messenger, typeToken: String) {
            Log.d(TAG, "Registering channel: ${channelId.uuid} (type: $typeToken)")
            
            val binding = ChannelBinding(channelId, messenger, typeToken)
            // Registering an existing uuid again replaces its binding, and the capabilities
            // advertised before are lost because a new ChannelBinding starts with an empty set.
            channels[channelId.uuid] = binding
            
            // Set up death recipient to clean up if client crashes
            messenger.binder?.let { clientBinder ->
                val recipient = object : IBinder.DeathRecipient {
                    override fun binderDied() {
                        this@ChannelBrokerService.handleBinderDeath(clientBinder, channelId)
                    }
                }
                try {
                    // The recipient is stored only after linking succeeds, so unregister and
                    // onDestroy never try to unlink one that was never linked.
                    clientBinder.linkToDeath(recipient, 0)
                    deathRecipients[clientBinder] = recipient
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to link death recipient for channel: ${channelId.uuid}", e)
                }
            }
        }

        override fun unregisterChannel(channelId: ChannelId) {
            Log.d(TAG, "Unregistering channel: ${channelId.uuid}")
            
            // An unknown uuid makes this a no-op, and the death link is touched only when a
            // binding was actually removed.
            channels.remove(channelId.uuid)?.let { binding ->
                // Clean up death recipient
                binding.messenger?.binder?.let { clientBinder ->
                    deathRecipients.remove(clientBinder)?.let { recipient ->
                        try {
                            clientBinder.unlinkToDeath(recipient, 0)
                        } catch (e: Exception) {
                            // Ignore - binder may already be dead
                        }
                    }
                }
            }
        }

        override fun lookupChannel(channelId: ChannelId): Messenger? {
            // Returns null when the uuid is not registered.
            return channels[channelId.uuid]?.messenger
        }

        override fun discoverByType(typeToken: String): List<ChannelId> {
            // Scans every binding and matches the typeToken given at registration, not
            // channelId.typeToken.
            return channels.values
                .filter { it.typeToken == typeToken }
                .map { it.channelId }
        }

        override fun discoverByCapability(capability: String): List<ChannelId> {
            return channels.values
                .filter { it.capabilities.contains(capability) }
                .map { it.channelId }
        }

        override fun advertiseCapability(channelId: ChannelId, capability: String) {
            // Capabilities sent for an unregistered uuid are dropped. The set is concurrent
            // because binder calls can arrive on several threads.
            channels[channelId.uuid]?.capabilities?.add(capability)
        }

        override fun removeCapability(channelId: ChannelId, capability: String) {
            channels[channelId.uuid]?.capabilities?.remove(capability)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "Client binding to ChannelBrokerService")
        // Every client gets the same stub instance, so all clients share one registry.
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "Client unbinding from ChannelBrokerService")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.d(TAG, "ChannelBrokerService destroyed, cleaning up ${channels.size} channels")
        
        // Clean up all death recipients
        deathRecipients.forEach { (binder, recipient) ->
            try {
                binder.unlinkToDeath(recipient, 0)
            } catch (e: Exception) {
                // Ignore
            }
        }
        deathRecipients.clear()
        channels.clear()
        
        super.onDestroy()
    }

    /**
     * Called when a client binder dies (crashes or process ends).
     * Removes the channel from the broker registry.
     */
    private fun handleBinderDeath(binder: IBinder, channelId: ChannelId) {
        Log.d(TAG, "Binder died for channel: ${channelId.uuid}")
        // No unlinkToDeath here because the binder is already dead. The entry is removed by the
        // uuid captured when the recipient was created.
        channels.remove(channelId.uuid)
        deathRecipients.remove(binder)
    }

    /**
     * Internal data class to store channel binding information.
     */
    private data class ChannelBinding(
        val channelId: ChannelId,
        val messenger: Messenger,
        val typeToken: String,
        val capabilities: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    )
}
