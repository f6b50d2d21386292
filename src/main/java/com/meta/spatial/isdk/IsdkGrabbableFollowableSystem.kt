/*
 * Turns off following while an entity is grabbed, then restores its earlier following state when
 * it is released. Each run takes entities with a Followable whose IsdkGrabbable changed since the
 * last recorded data-model version. On a grab it saves the current Followable.active value and
 * clears it. On any other state it restores the saved value through resetFollowable. The map holds
 * that value between the two steps.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.FollowableSystem
import com.meta.spatial.toolkit.resetFollowable

class IsdkGrabbableFollowableSystem : SystemBase() {
  private var lastUpdateVersion = 0UL
  /**
   * Only holds entities this system deactivated, keyed to their active flag from before the grab;
   * an entry is removed once it is restored.
   */
  private val followableActiveStates: HashMap<Entity, Boolean> = HashMap()

  override fun execute() {
    val query =
        Query.where {
          changedSince(IsdkGrabbable.Companion.id, lastUpdateVersion).and(has(Followable.id))
        }
    // The version is recorded before eval, so the next run only sees grab changes made after this
    // point.
    lastUpdateVersion = EntityContext.getDataModel()!!.getLastUpdateVersion()
    for (entity in query.eval()) {
      val grabbable = entity.getComponent<IsdkGrabbable>()
      val followable = entity.getComponent<Followable>()
      if (grabbable.grabState == IsdkGrabState.Grabbed) {
        followableActiveStates.putIfAbsent(entity, followable.active)
        followable.active = false
        entity.setComponent(followable)
      } else if (followableActiveStates.containsKey(entity)) {
        resetFollowable(entity, followableActiveStates.remove(entity)!!)
      }
    }
  }

  /**
   * Places this system in order relative to IsdkSystem and FollowableSystem.
   */
  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
        mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
    )
  }
}
