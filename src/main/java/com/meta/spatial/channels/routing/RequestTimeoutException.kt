package com.meta.spatial.channels.routing

/** Exception thrown when a request times out */
class RequestTimeoutException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
