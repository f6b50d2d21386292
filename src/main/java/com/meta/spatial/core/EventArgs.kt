/*
 * Base of the arguments passed with an entity event. A listener sets handled to stop later
 * listeners, and throttleTime (milliseconds) to skip itself for that long.
 */
package com.meta.spatial.core

open class EventArgs {
  var handled: Boolean = false
  var throttleTime: Long? = null
}
