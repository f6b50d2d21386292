/*
 * Each tick, copies the Scale component onto the entity's scene object, unless TickTransformSystem
 * is set to apply the scale itself.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/**
 * Keeps a SceneObject's scale in sync with the entity's Scale component. Does nothing while
 * TickTransformSystem applies the scale itself (`applyScale`).
 */
class ScaleSystem : SystemBase() {

  override fun getDependencies(): SystemDependencies? {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class, false)))
  }

  override fun execute() {
    val tickTransformSystem: TickTransformSystem? =
        systemManager.tryFindSystem(TickTransformSystem::class)
    // This check runs first, so that when applyScale is on, nothing here touches the scene object
    // and its scale has a single writer.
    if (tickTransformSystem != null && tickTransformSystem.applyScale) {
      return
    }
    // Entities are picked up when Mesh or Panel changed as well as Scale, so a scene object
    // rebuilt for a new mesh or panel gets the stored scale again.
    val q = Query.where { has(Scale.id).and(changed(Scale.id, Mesh.id, Panel.id)) }
    q.eval().forEach { entity ->
      val sceneObjectSystem = systemManager.findSystem(SceneObjectSystem::class)
      // A null result skips the entity. Otherwise the scale is read inside the callback, so the
      // value applied is the component's value at the moment the scene object becomes available.
      sceneObjectSystem.getSceneObject(entity)?.thenAccept { sceneObject ->
        sceneObject.setScale(entity.getComponent<Scale>().scale)
      }
    }
  }
}
