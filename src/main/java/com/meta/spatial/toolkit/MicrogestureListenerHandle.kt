/*
 * What MicrogesturesSystem.addListener returns: the id under which the listener was added, to
 * remove it again with removeListener.
 */
package com.meta.spatial.toolkit

data class MicrogestureListenerHandle(val id: Long)
