/*
 * Cascades the deletion of GLXF entities. Each deleted entity goes to GLXFManager, and the
 * children removed with it are forwarded to DeleteEntitiesSystem. deletedSet keeps an entity from
 * being handled twice and is cleared on every execute.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase

class GLXFEntityDeletionSystem(val glXFManager: GLXFManager) : SystemBase() {
  private val deletedSet: MutableSet<Entity> = mutableSetOf()

  override fun execute() {
    deletedSet.clear()
  }

  override fun delete(entity: Entity) {
    // A repeated call for the same entity before the next execute returns here.
    if (deletedSet.contains(entity)) return
    deletedSet.add(entity)

    // Delete the GLXF entity and collect the children deleted with it
    val deletedChildren = glXFManager.deleteGLXFEntityAndGetDeletedChildren(entity)

    // Hand each deleted child not yet seen to the delete system
    deletedChildren.forEach {
      if (!deletedSet.contains(it)) {
        systemManager.findSystem(DeleteEntitiesSystem::class).deleteEntity(it)
      }
    }
  }
}
