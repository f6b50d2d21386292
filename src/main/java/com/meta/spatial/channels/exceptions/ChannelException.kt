/*
 * Base of the channel errors.
 */
package com.meta.spatial.channels.exceptions

open class ChannelException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
