/*
 * Declares the networking hooks a Spatial app drives: connect or secureConnect to a server room,
 * tick, read or toggle stats, and destroy.
 */
package com.meta.spatial.core

/**
 * The NetworkingBase class provides the functionality to support networking in a
 * Spatial application.
 */
@SpatialSDKExperimentalAPI
interface NetworkingBase {
  fun tick()

  val handle: Long

  fun getNetworkStats(): String

  fun setNetworkStatsEnabled(enabled: Boolean)

  fun connect(serverAddress: String, room: String)

  fun secureConnect(serverAddress: String, room: String)

  fun destroy()
}
