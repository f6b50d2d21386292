/*
 * Keeps Followable from acting while an entity is held. Each run selects entities whose Grabbable
 * changed since the previous run and that also have a Followable. On grab it saves the current
 * Followable.active, forces it to false and writes it back. On release it passes the saved value
 * to resetFollowable. The saved values and the last-seen version persist across runs, so grab and
 * release are matched over frames.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/**
 * Synchronizes the [Followable.active] value for entities where both [Grabbable] and [Followable] components
 * exist. When [Grabbable.isGrabbed] becomes `true`, [Followable.active] is set to `false` to
 * disable `Followable`'s effect. Once [Grabbable.isGrabbed] is `false` again,
 * [Followable.active] is reset to its pre-grab state. This ensures that `Followable` behavior
 * is disabled during the grab operation.
 *
 * Only synchronizes entities that have both [Grabbable] and [Followable] components and whose
 * [Grabbable] component has changed.
 *
 * This system has been deprecated and replaced with [IsdkGrabbableFollowableSystem].
 */
@Deprecated("This system is deprecated and has been replaced by " +
        "IsdkGrabbableFollowableSystem. To use this system instead, change the " +
        "inputSystemType argument on VrFeature.")
class GrabbableFollowableSystem : SystemBase() {

  /**
   * An entity has an entry only from a grabbed change until the next non-grabbed change; a further
   * grabbed change keeps the value saved at the first one.
   */
  private val followableActiveStates = HashMap<Entity, Boolean>()
  private var lastUpdateVersion: ULong = 0UL

  override fun getDependencies(): SystemDependencies =
        SystemDependencies(
            mustRunAfter = mutableSetOf(SystemDependencyConfig(GrabbableSystem::class, false)),
            mustRunBefore = mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
        )

  override fun execute() {
    val query = Query.where { changedSince(Grabbable.id, lastUpdateVersion) and has(Followable.id) }
    // The version is taken on every run, so the next run only sees Grabbable changes made after
    // this point.
    lastUpdateVersion = EntityContext.getDataModel()!!.getLastUpdateVersion()
    for (entity in query.eval()) {
      val grabbable = entity.getComponent<Grabbable>()
      val followable = entity.getComponent<Followable>()
      if (grabbable.isGrabbed) {
        followableActiveStates.putIfAbsent(entity, followable.active)
        followable.active = false
        entity.setComponent(followable)
      } else if (followableActiveStates.contains(entity)) {
        resetFollowable(entity, followableActiveStates.remove(entity)!!)
      }
    }
  }
}
