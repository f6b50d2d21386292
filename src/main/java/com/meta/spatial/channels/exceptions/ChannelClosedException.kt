package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when attempting to send to or receive from a closed channel.
 *
 * This exception is thrown in two scenarios:
 * 1. When attempting to send data to a channel that has already been closed
 * 2. When attempting to receive from a channel that has been closed and is empty
 */
class ChannelClosedException(message: String = "Channel is closed", cause: Throwable? = null) :
    ChannelException(message, cause)
