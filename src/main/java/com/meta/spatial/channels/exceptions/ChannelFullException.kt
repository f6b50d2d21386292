package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when attempting to send to a channel whose buffer is full.
 *
 * This exception is thrown when:
 * - The channel has a limited capacity buffer
 * - The buffer is full
 * - The send operation cannot block
 */
class ChannelFullException(message: String = "Channel buffer is full", cause: Throwable? = null) :
    ChannelException(message, cause)
