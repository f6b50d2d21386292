package com.meta.spatial.channels.exceptions

/**
 * Exception thrown when the network broker cannot be reached.
 */
class BrokerConnectionException(message: String, cause: Throwable? = null) :
    ChannelException(message, cause)
