/*
 * Gathers the Isdk systems and component registrations that the host registers. One IsdkSystem is
 * created per IsdkSystems and shared: it is returned in the early list and also handed to
 * IsdkDefaultCursorSystem, so both use the same instance. earlySystemsToRegister must receive the
 * external controller input handler, which it attaches before building its list. The other two
 * methods take no input and build fresh system objects or registration lists on every call, and
 * every component registration uses SendRate.DEFAULT.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SystemBase

/**
 * Isdk Systems can be instantiated by calling their constructor or methods of this class.
 */
@DoNotStripNative
class IsdkSystems(
    val ctx: Context,
) {
  /**
   * Repeated calls to earlySystemsToRegister reuse this instance but create new copies of the
   * other early systems.
   */
  private val isdkSystem = IsdkSystem()

  /**
   * Registers the given external controller input handler on the shared IsdkSystem instance and
   * returns the systems that need to be registered early.
   */
  fun earlySystemsToRegister(
      externalControllerInputHandler: ExternalControllerInputHandler
  ): List<SystemBase> {
    // Runs before the list is built, so the returned system already holds the handler; each call
    // passes in another handler.
    isdkSystem.registerExternalControllerInputHandler(externalControllerInputHandler)
    return listOf(
        isdkSystem,
        IsdkInputListenerSystem(),
        IsdkDefaultCursorSystem(ctx, isdkSystem),
        IsdkComponentCreationSystem(),
        IsdkPanelPaddingRenderSystem())
  }

  /**
   * Returns the remaining Isdk systems to register.
   */
  fun systemsToRegister(): List<SystemBase> =
      listOf(
          IsdkGrabbableFollowableSystem(), IsdkResizeSystem(),
      )

  /**
   * Returns the registrations of the Isdk components.
   */
  fun componentsToRegister(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              IsdkPanelDimensions::class, IsdkPanelDimensions.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelGrabHandle::class, IsdkPanelGrabHandle.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelResize::class, IsdkPanelResize.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkCurvedPanel::class, IsdkCurvedPanel.Companion, SendRate.DEFAULT),
          ComponentRegistration(IsdkGrabbable::class, IsdkGrabbable.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabConstraints::class, IsdkGrabConstraints.Companion, SendRate.DEFAULT),
          ComponentRegistration(IsdkGrabFilter::class, IsdkGrabFilter.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkBoxCollider::class, IsdkBoxCollider.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkSphereCollider::class, IsdkSphereCollider.Companion, SendRate.DEFAULT),
      )

}
