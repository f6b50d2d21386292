/*
 * Keeps each entity's input listener in step with its InteractivityInput component. On each
 * execute it visits only entities whose component changed, reads the component, and attaches or
 * removes a listener on the entity's scene object. Listener tokens are kept per entity in
 * entityToListenerToken, so replacing or removing a listener finds the right one; delete clears it
 * when an entity goes away. Scene objects arrive through a future, so a token is stored only once
 * its scene object is ready.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.InputListener
import java.util.LinkedHashMap

class InteractivityInputSystem : SystemBase() {
  override fun execute() {
    Query.where { changed(InteractivityInput.id) }.eval().forEach { entity ->
      val cm = requireNotNull(EntityContext.getComponentManager())
      val typeId = cm.typeID(InteractivityInput::class)
      val pool = entity.dataModel.getOrCreatePool(InteractivityInput::class)
      // The component is read into an instance borrowed from the pool; if the read yields null,
      // the entity is skipped.
      val comp = entity.tryReadIntoComponent(pool.borrow(entity.id), typeId)
      comp?.let {
        if (it.enabled) {
          attachListener(entity)
        } else {
          removeListener(entity)
        }
      }
    }
  }

  private fun attachListener(entity: Entity) {
    entitiesWantingListener.add(entity)
    systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.thenAccept { so ->
      // the entity may have been disabled or deleted while the scene object was pending
      if (entity !in entitiesWantingListener) return@thenAccept
      // replace any listener previously attached for this entity
      entityToListenerToken.remove(entity)?.let { l -> so.removeInputListener(l) }
      // The listener overrides nothing, so it keeps every InputListener default.
      entityToListenerToken[entity] = so.addInputListener(object : InputListener {})
    }
  }

  private fun removeListener(entity: Entity) {
    // The token is taken out of the map at once, so a second call for the same entity returns
    // early.
    entitiesWantingListener.remove(entity)
    val token = entityToListenerToken.remove(entity) ?: return
    systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.thenAccept { so ->
      so.removeInputListener(token)
    }
  }

  private val entityToListenerToken = LinkedHashMap<Entity, Long>()

  private val entitiesWantingListener = HashSet<Entity>()

  override fun delete(entity: Entity) = removeListener(entity)
}
