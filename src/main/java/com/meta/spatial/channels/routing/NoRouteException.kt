/*
 * Thrown when a message or request names an entity that has no route.
 */
package com.meta.spatial.channels.routing

import com.meta.spatial.channels.exceptions.ChannelException

class NoRouteException(message: String) : ChannelException(message)
