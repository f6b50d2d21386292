/*
 * Removes the entities that the data model reports as deleted and destroys each one's scene object
 * in the scene. It does nothing when EntityContext has no data model.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture

public class DeleteEntitiesSystem : SystemBase {
  public constructor() : super()

  public override fun `execute`() {
    val dm = EntityContext.getDataModel()
    if (dm == null) return
    for (entity in dm.deleted()) {
      deleteEntity(entity)
    }
  }

  internal fun `deleteEntity`(`entity`: Entity) {
    val sm = this.systemManager
    val sceneObject: CompletableFuture<SceneObject>? =
        sm.findSystem<SceneObjectSystem>().getSceneObject(entity)
    // getNow(null) takes the object only if its future has already completed, so an object still
    // pending is not destroyed here.
    val so: SceneObject? = sceneObject?.getNow(null)

    this.systemManager.delete(entity)
    if (so != null) {
      this.getScene().destroyObject(so)
    }
  }
}
