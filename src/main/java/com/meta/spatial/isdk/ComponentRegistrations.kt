/*
 * Lists the ISDK component types for registration, pairing each class with its companion object
 * and giving every one the default send rate.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

object ComponentRegistrations {
  /**
   * Builds a fresh list on every call, and any component type left out of it is not part of this
   * registration set.
   */
  fun all(): List<ComponentRegistration> {
    return listOf(
        ComponentRegistration(IsdkBoxCollider::class, IsdkBoxCollider, SendRate.DEFAULT),
        ComponentRegistration(IsdkCurvedPanel::class, IsdkCurvedPanel, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkGrabConstraints::class, IsdkGrabConstraints, SendRate.DEFAULT),
        ComponentRegistration(IsdkGrabFilter::class, IsdkGrabFilter, SendRate.DEFAULT),
        ComponentRegistration(IsdkGrabbable::class, IsdkGrabbable, SendRate.DEFAULT),
        ComponentRegistration(IsdkPanelDimensions::class, IsdkPanelDimensions, SendRate.DEFAULT),
        ComponentRegistration(IsdkPanelGrabHandle::class, IsdkPanelGrabHandle, SendRate.DEFAULT),
        ComponentRegistration(IsdkPanelResize::class, IsdkPanelResize, SendRate.DEFAULT),
        ComponentRegistration(IsdkSphereCollider::class, IsdkSphereCollider, SendRate.DEFAULT),
    )
  }
}
