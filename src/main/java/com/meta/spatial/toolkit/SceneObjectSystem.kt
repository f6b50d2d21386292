/*
 * Keeps, per entity, a future that will deliver that entity's SceneObject, held in concurrent
 * collections so several threads can register and look up entities. Callers first register
 * component ids; getSceneObject then returns a stored future, or creates a pending one when the
 * entity carries any registered component. replaceOrReuseSceneObjectFuture hands out a new future
 * once the stored one has completed. Deleting an entity drops its mapping, and execute does
 * nothing each tick.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

public class SceneObjectSystem : SystemBase() {
  private val registeredSceneObjects: MutableMap<Entity, CompletableFuture<SceneObject>> =
      ConcurrentHashMap()
  private val registeredComponentTypes: MutableSet<Int> = ConcurrentHashMap.newKeySet()

  override fun execute() = Unit

  public fun registerComponentType(componentId: Int) {
    registeredComponentTypes.add(componentId)
  }

  public fun addSceneObject(
      entity: Entity,
      sceneObjectFuture: CompletableFuture<SceneObject>
  ): Unit {
    registeredSceneObjects[entity] = sceneObjectFuture
  }

  public fun removeSceneObject(entity: Entity) {
    registeredSceneObjects.remove(entity)
  }

  public fun getSceneObject(entity: Entity): CompletableFuture<SceneObject>? {
    registeredSceneObjects[entity]?.let {
      return it
    }
    // Reached only when no future is stored; an entity without any registered component gets null.
    for (componentId in registeredComponentTypes) {
      // a known component type exists on this entity
      if (entity.dataModel.hasKey(entity.id, componentId)) {
        val future = CompletableFuture<SceneObject>()
        // if another thread already put a future, we use it as the source of truth
        return registeredSceneObjects.putIfAbsent(entity, future) ?: future
      }
    }
    return null
  }

  public fun replaceOrReuseSceneObjectFuture(entity: Entity): CompletableFuture<SceneObject> {
    val existingSceneObject = registeredSceneObjects[entity]
    // A pending future is shared so every caller waits on the same result; a completed one is
    // replaced and overwritten in the map.
    if (existingSceneObject != null && !existingSceneObject.isDone) {
      return existingSceneObject
    }
    // else construct a new future
    val future = CompletableFuture<SceneObject>()
    registeredSceneObjects[entity] = future
    return future
  }

  override fun delete(entity: Entity) {
    removeSceneObject(entity)
  }
}
