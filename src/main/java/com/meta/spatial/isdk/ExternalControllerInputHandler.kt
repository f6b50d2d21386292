/*
 * Lets a system outside the ISDK share controller use with IsdkSystem: while it reports the
 * controllers in use IsdkSystem skips its frame, and IsdkSystem tells it which controllers are
 * selecting or scrolling.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity

interface ExternalControllerInputHandler {
  fun areControllersInUse(): Boolean

  fun setControllerInputResult(entity: Entity, result: Boolean)
}
