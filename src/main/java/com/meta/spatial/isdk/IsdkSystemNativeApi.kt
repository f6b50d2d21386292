/*
 * The Interaction SDK's native side (library MetaSpatialSDKIsdk), as IsdkSystem drives it. init
 * binds it to a scene; each tick hands it the data model and frame times and returns the pointer
 * events of the frame; decorators carry extra values on an event, such as the handle segment hit.
 * Constructing it calls no native, since IsdkSystem is built before the library is loaded.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.runtime.PointerEvent

@DoNotStripNative
class IsdkSystemNativeApi {
  external fun init(sceneHandle: Long)

  external fun tick(dataModelHandle: Long, deltaTime: Double, currentTime: Double): Array<PointerEvent>?

  external fun destroy()

  external fun enableDebugTools(enable: Boolean)

  external fun enableTransformers(enable: Boolean)

  external fun setScenePointerDistance(distance: Float)

  external fun setPanelCollisionPriority(entityId: Long, priority: Float)

  external fun getEventDecoratorId(decoratorName: String): Long

  /** Null when the event carries no value for the decorator. */
  external fun getEventDecoratorValueLong(eventId: Long, decoratorId: Long): Long?
}
