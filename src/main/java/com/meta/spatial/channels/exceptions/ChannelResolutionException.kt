/*
 * Reports that a channel reference could not be turned into a live channel, with a message naming
 * the cause. The companion factories build the standard messages for a missing id, a type-token
 * mismatch and a dead remote process.
 */
package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when a channel cannot be resolved from a ChannelRef.
 *
 * This exception is thrown in several scenarios:
 * 1. The referenced channel ID doesn't exist in the registry
 * 2. The type token doesn't match the expected channel type
 * 3. The channel ID references a remote process that has crashed or terminated
 */
class ChannelResolutionException(message: String, cause: Throwable? = null) :
    ChannelException(message, cause) {

  companion object {
    /** Create an exception for when a channel ID is not found in the registry. */
    fun notFound(channelId: String): ChannelResolutionException {
      return ChannelResolutionException("Channel not found: $channelId")
    }

    /** Create an exception for when a type token doesn't match the expected type. */
    fun typeMismatch(expected: String, actual: String): ChannelResolutionException {
      // Argument order matters: typeMismatch("a.B", "c.D") reads "Type mismatch: expected a.B, got
      // c.D".
      return ChannelResolutionException("Type mismatch: expected $expected, got $actual")
    }

    /** Create an exception for when the remote process has died. */
    fun processDied(channelId: String): ChannelResolutionException {
      return ChannelResolutionException("Remote process died for channel: $channelId")
    }
  }
}
