/*
 * Connects to an Android bound service exposing IChannelBroker and implements ChannelBroker by
 * forwarding registration, lookup, discovery and capability calls to that binder. bind starts the
 * binding without waiting; when onServiceConnected fires it stores the binder and completes the
 * pending bindDeferred, which awaitConnection suspends on under bindMutex. The synchronous broker
 * methods go through requireBroker and throw if the binder has not arrived yet, while
 * resolveChannel suspends in awaitConnection first. Channels made by createChannel are kept in
 * localChannels so unbind can close them before releasing the service.
 */
package com.meta.spatial.channels

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException
import com.meta.spatial.channels.impl.LocalChannel
import com.meta.spatial.channels.impl.RemoteChannelProxy
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client-side connection to the ChannelBroker service.
 *
 * Handles binding to the broker service and provides a [ChannelBroker]
 * implementation that delegates to the bound service.
 *
 * Usage:
 * ```kotlin
 * val connection = ChannelBrokerConnection(context)
 * connection.bind()
 *
 * val channel = connection.createChannel<MyMessage>()
 *
 * // Later:
 * connection.unbind()
 * ```
 *
 * @param context Android context used to bind to the service
 */
public class ChannelBrokerConnection(private val context: Context) : ChannelBroker {

  /** Default buffer size for local channels created through this connection */
  public companion object {
    /**
     * Used as the default capacity argument of createChannel.
     */
    public const val DEFAULT_CAPACITY: Int = 64
    private const val TAG = "ChannelBrokerConnection"
  }

  /** The bound broker service interface, null if not connected */
  @Volatile private var brokerService: IChannelBroker? = null

  /** Whether currently bound to the broker service */
  private var isBound = false

  /** Mutex for thread-safe connection establishment */
  private val bindMutex = Mutex()

  /**
   * Deferred that completes when the service connection is established.
   * Recreated on each [awaitConnection] call that has to wait for the service.
   */
  @Volatile private var bindDeferred: CompletableDeferred<IChannelBroker>? = null

  /** Map of local channels created through this connection (for cleanup) */
  public val localChannels: MutableMap<ChannelId, LocalChannel<*>> = mutableMapOf()

  /** Service connection implementation for binding to [ChannelBrokerService]. */
  private val serviceConnection = object : ServiceConnection {
    // Stores the binder before completing the deferred, so a caller resumed from awaitConnection,
    // and any later caller, sees brokerService already set. If no awaitConnection is waiting,
    // bindDeferred is null and only the field is updated.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      Log.d(TAG, "Connected to ChannelBrokerService")
      brokerService = IChannelBroker.Stub.asInterface(service)
      bindDeferred?.complete(brokerService!!)
    }

    // Clearing brokerService makes isConnected false and requireBroker throw; bindDeferred is left
    // as it is, and isBound stays true because the binding remains registered and
    // onServiceConnected fires again when the service restarts.
    override fun onServiceDisconnected(name: ComponentName?) {
      Log.d(TAG, "Disconnected from ChannelBrokerService")
      // Service disconnected - brokerService is no longer valid
      brokerService = null
    }
  }

  /**
   * Returns true if bound to the service and ready to use.
   */
  override fun isConnected(): Boolean = isBound && brokerService != null

  /**
   * Binds to the [ChannelBrokerService].
   *
   * This is non-blocking. The connection will be established asynchronously.
   */
  public fun bind() {
    // Keeps repeated calls from issuing a second bindService while one binding is active.
    if (isBound) return

    val intent = Intent(context, ChannelBrokerService::class.java)
    // The boolean result of bindService becomes isBound, so a refused bind leaves isBound false
    // and a later bind or awaitConnection tries again.
    isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

    if (!isBound) {
      Log.e(TAG, "Failed to bind to ChannelBrokerService")
    }
  }

  /**
   * Suspends until the broker service is connected.
   *
   * Concurrent callers are serialized by a mutex, so the connection check is atomic.
   *
   * @return The connected broker service
   * @throws BrokerConnectionException if connection fails
   */
  public suspend fun awaitConnection(): IChannelBroker {
    // The lock is held across the await, so a second caller waits until the first has received the
    // binder and then returns it from the brokerService check without creating another deferred.
    return bindMutex.withLock {
      // Re-check under lock to handle race with concurrent calls
      brokerService?.let { return@withLock it }

      // Create a new deferred and wait for the service connection
      val deferred = CompletableDeferred<IChannelBroker>()
      // Only the deferred stored here is completed by onServiceConnected, which is why it is
      // replaced under the lock before binding and waiting.
      bindDeferred = deferred
      // The binder may have arrived between the check above and storing the deferred.
      brokerService?.let { deferred.complete(it) }

      // Not connected - start binding if not already bound
      if (!isBound) {
        bind()
        if (!isBound) {
          throw BrokerConnectionException("Failed to bind to broker")
        }
      }

      try {
        deferred.await()
      } catch (e: Exception) {
        // Any exception from the await is rethrown as BrokerConnectionException with the original
        // kept as the cause.
        throw BrokerConnectionException("Failed to connect to broker", e)
      }
    }
  }

  /**
   * Unbinds from the broker service and closes all local channels.
   */
  public fun unbind() {
    // Close all local channels
    localChannels.values.forEach { channel ->
      try {
        // Each close is wrapped on its own, so one failing channel is logged and the rest are
        // still closed.
        channel.close()
      } catch (e: Exception) {
        Log.w(TAG, "Error closing channel", e)
      }
    }
    // Emptied after closing, so a later unbind finds no channels to close again.
    localChannels.clear()

    if (isBound) {
      try {
        // The service is released only when isBound is set, and any failure is only logged.
        context.unbindService(serviceConnection)
      } catch (e: Exception) {
        Log.w(TAG, "Error unbinding from ChannelBrokerService", e)
      }
      // Both fields are reset even when unbindService threw, so the connection always counts as
      // closed afterwards.
      isBound = false
      brokerService = null
    }
  }

  /**
   * Creates a new local [Channel] for the given message type.
   *
   * The returned channel can be registered with the broker via [register]
   * to make it discoverable by remote clients.
   *
   * Uses a bounded buffer with configurable [onBufferOverflow] behavior.
   *
   * @param T The type of [ChannelMessage] this channel handles
   * @param capacity Buffer capacity (default [DEFAULT_CAPACITY])
   * @param onBufferOverflow Behavior when buffer is full (default [BufferOverflow.THROW])
   * @return A new channel ready for use
   */
  public inline fun <reified T : ChannelMessage> createChannel(
      capacity: Int = DEFAULT_CAPACITY,
      onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
  ): Channel<T> {
    // The id joins a random UUID, the type token taken from the reified T, and this process's pid.
    // The token is T's qualified name, or the Java class name when Kotlin reports no qualified
    // name.
    val channelId = ChannelId(
        uuid = UUID.randomUUID().toString(),
        typeToken = T::class.qualifiedName ?: T::class.java.name,
        processId = android.os.Process.myPid(),
    )

    // The channel is only recorded locally here; it is not known to the broker until register is
    // called for it.
    return LocalChannel<T>(
        channelId = channelId,
        broker = this,
        capacity = capacity,
        onBufferOverflow = onBufferOverflow,
    ).also { channel ->
      localChannels[channelId] = channel
    }
  }

  /**
   * Discovers all registered channels matching the given message type.
   * Uses the type of T as the type token.
   */
  public inline fun <reified T : ChannelMessage> discoverChannels(): List<Channel<T>> {
    // Derived exactly as in createChannel, so channels created for the same T match this token.
    val typeToken = T::class.qualifiedName ?: T::class.java.name
    // Ids whose lookup returns null or throws are dropped. A missing connection still throws,
    // because discoverByType runs before this catch.
    return discoverByType(typeToken).mapNotNull { channelId ->
      try {
        this@ChannelBrokerConnection.lookup(channelId)?.let { messenger ->
          RemoteChannelProxy<T>(
              channelId = channelId,
              remoteMessenger = messenger,
          )
        }
      } catch (e: Exception) {
        null
      }
    }
  }

  /**
   * Discovers all registered channels with the given capability as channels of
   * type [T]. Channels that cannot be resolved are silently skipped.
   *
   * @param capability The capability string to filter by
   * @param T The expected message type of resolved channels
   * @return List of typed channels with the given capability
   */
  public fun <T : ChannelMessage> discoverByCapabilityTyped(capability: String): List<Channel<T>> {
    // Here T is not reified, so the proxies are typed only by what the caller asks for; nothing
    // checks the channel's type token against T.
    return discoverByCapability(capability).mapNotNull { channelId ->
      try {
        lookup(channelId)?.let { messenger ->
          RemoteChannelProxy<T>(channelId = channelId, remoteMessenger = messenger)
        }
      } catch (e: Exception) {
        null
      }
    }
  }

  private fun requireBroker(): IChannelBroker {
    // Throws at once instead of waiting, so the synchronous methods need a completed bind or
    // awaitConnection first.
    return brokerService ?: throw BrokerConnectionException("Not connected to broker. Call bind() first.")
  }

  override fun register(channelId: ChannelId, messenger: Messenger, typeToken: String) {
    // Throws BrokerConnectionException through requireBroker when there is no binder, so the
    // channel is then not registered.
    requireBroker().registerChannel(channelId, messenger, typeToken)
  }

  override fun unregister(channelId: ChannelId) {
    // Works without a connection: the remote call is skipped when brokerService is null, but the
    // local entry is still removed.
    brokerService?.unregisterChannel(channelId)
    localChannels.remove(channelId)
  }

  override fun lookup(channelId: ChannelId): Messenger? {
    // Returns whatever the broker reports; resolveChannel treats a null result as a missing
    // channel.
    return requireBroker().lookupChannel(channelId)
  }

  /**
   * Resolves a [ChannelRef] to a [Channel] proxy for communication.
   *
   * The returned channel handle is used for sending messages and subscribing
   * to message flows. Suspends until the broker becomes available, then
   * throws [ChannelResolutionException] if the channel is not registered.
   *
   * @param T The expected message type
   * @param ref The channel reference to resolve
   * @return A channel proxy for communication
   * @throws ChannelResolutionException if the channel cannot be found
   */
  public override suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T> {
    // Getting the IChannelBroker will suspend until the service is connected, if needed.
    val broker = awaitConnection()

    // Look the channel up by its ID.
    val messenger = broker.lookupChannel(ref.channelId) ?: throw ChannelResolutionException.notFound(ref.channelId.uuid)

    // Create proxy to the found channel
    return RemoteChannelProxy(channelId = ref.channelId, remoteMessenger = messenger)
  }

  override fun discoverByType(typeToken: String): List<ChannelId> {
    // Returns only channel ids; discoverChannels turns them into typed proxies.
    return requireBroker().discoverByType(typeToken)
  }

  override fun discoverByCapability(capability: String): List<ChannelId> {
    // Returns only ids; discoverByCapabilityTyped resolves them into proxies.
    return requireBroker().discoverByCapability(capability)
  }

  /**
   * Advertises a capability for a registered channel.
   *
   * Allows other components to discover this channel by capability rather
   * than type. Can be removed with [removeCapability].
   *
   * @param channelId The channel ID to advertise
   * @param capability The capability string to advertise
   */
  override fun advertise(channelId: ChannelId, capability: String) {
    // Needs a connection, like the other forwarding methods, and throws BrokerConnectionException
    // without one.
    requireBroker().advertiseCapability(channelId, capability)
  }

  /**
   * Removes a capability from a registered channel.
   *
   * @param channelId The channel ID to remove the capability from
   * @param capability The capability string to remove
   */
  override fun removeCapability(channelId: ChannelId, capability: String) {
    // Forwards to the broker and throws BrokerConnectionException when there is no binder.
    requireBroker().removeCapability(channelId, capability)
  }
}
