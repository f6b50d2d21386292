/*
 * Attaches one shared InputListener to the scene objects of entities that have a Panel or an
 * IsdkGrabbable. setInputListener stores the listener and applies it to every entity that matches
 * now. After that, execute applies it to entities whose Panel or IsdkGrabbable changed. Each
 * registration resolves the scene object asynchronously and keeps the returned token for each
 * entity, so an older registration can be removed before a new one is added.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem

class IsdkInputListenerSystem : SystemBase() {
  private var inputListener: InputListener? = null
  /**
   * Token returned by addInputListener for each entity; removeInputListener needs it to
   * unregister, and the map keeps at most one per entity.
   */
  private val entityToListenerToken = mutableMapOf<Entity, Long>()

  /**
   * Set a default InputListener that receives InputEvents for all entities that have IsdkGrabbable
   * or Panel Components.
   */
  fun setInputListener(inputListener: InputListener) {
    this.inputListener = inputListener

    // Update all entities that we've already queried. Entities missed here will be added in
    // execute().
    for (entity in
        Query.where { has(Panel.id) or has(IsdkGrabbable.id) }
            .eval()) {
      setInputListenerForEntity(entity, inputListener)
    }
  }

  override fun execute() {
    // Until setInputListener has been called, no entity gets a listener.
    val listener = inputListener ?: return
    for (entity in Query.where { changed(Panel.id, IsdkGrabbable.id) }.eval()) {
      setInputListenerForEntity(entity, listener)
    }
  }

  /**
   * If the entity has no scene object yet, nothing is registered; it is tried again only when its
   * Panel or IsdkGrabbable changes.
   */
  private fun setInputListenerForEntity(entity: Entity, listener: InputListener) {
    (systemManager.findSystem<SceneObjectSystem>()
        .getSceneObject(entity)
        ?: return)
        .thenAccept { sceneObject ->
          entityToListenerToken.remove(entity)?.let { sceneObject.removeInputListener(it) }
          entityToListenerToken[entity] = sceneObject.addInputListener(listener)
        }
  }
}
