/*
 * Applies the CreatorVisibility rule on each execute. It finds entities that have a
 * CreatorVisibility component and that the query reports as changed for the CreatorVisibility,
 * Mesh or Visible ids. It then reads each entity's component and hides its scene object when the
 * state and the entity's local flag call for it. Scene objects come from SceneObjectSystem as
 * futures, so each hide takes effect once its object is available. The system only ever hides
 * objects and makes none visible.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture

public class CreatorVisibilitySystem : SystemBase {
  public constructor() : super()

  public override fun `execute`() {
    val `entities`: Sequence<Entity> =
        Query
            .where {
              changed(CreatorVisibility.id, Mesh.id, Visible.id)
                  .and(has(CreatorVisibility.id))
            }
            .eval()
    for (entity in entities) {
      val sm = this.systemManager
      val sceneObjectSystem = sm.findSystem<SceneObjectSystem>()
      val base: ComponentBase =
          try {
            val pool = entity.dataModel.getOrCreatePool(CreatorVisibility::class)
            // Borrows the pooled instance for this entity id and fills it with the entity's
            // current data; the result is cast to CreatorVisibility below.
            entity.readIntoComponent(pool.borrow(entity.id))
          } catch (ex: GetComponentException) {
            throw RuntimeException(
                "Failed to get component ${CreatorVisibility::class.java.name} for entity ${entity}" +
                    if (ex.`attributeId` == null) {
                      ": ${ex.message ?: "Unknown error"}"
                    } else {
                      // Turns the failing attribute id into its name by reflecting on the
                      // Companion field's attributeMetaData. Any reflection failure yields null,
                      // and the message then falls back to the numeric id.
                      val attributeName =
                          try {
                            (
                                    CreatorVisibility::class
                                        .java
                                        .getDeclaredField("Companion")
                                        .get(null)
                                        as? ComponentCompanion)
                                ?.attributeMetaData()
                                ?.get(ex.`attributeId`)
                                ?.second
                          } catch (e: Exception) {
                            null
                          }

                      val attributeInfo =
                          if (attributeName != null) {
                            "Attribute: \"$attributeName\""
                          } else {
                            "Attribute ID: ${ex.`attributeId`}"
                          }

                      ". Error retrieving attribute: [$attributeInfo] from component: [${CreatorVisibility::class.java.name}]: ${ex.message ?: "Unknown error"}"
                    },
                ex)
          } catch (ex: Exception) {
            // Wraps any other failure too. The RuntimeException thrown by the clause above is not
            // caught here, because a catch clause does not handle exceptions thrown from a sibling
            // catch.
            throw RuntimeException(
                "Failed to get component ${CreatorVisibility::class.java.toString()} for entity ${entity}",
                ex)
          }
      val `creatorVisibility` = base as CreatorVisibility
      val `state` = creatorVisibility.`state`
      when (state) {
        CreatorVisibilityState.CREATOR_ONLY_VISIBLE -> {
          // CREATOR_ONLY_VISIBLE hides the object on every entity that is not local and leaves
          // local ones untouched.
          if (!entity.`isLocal`()) {
            val `sceneObject`: CompletableFuture<SceneObject>? =
                sceneObjectSystem.getSceneObject(entity)
            // A null from getSceneObject skips the entity. thenAccept runs the hide at once if the
            // future has already completed, and otherwise when it completes.
            if (`sceneObject` != null) {
              `sceneObject`.thenAccept({ it.setIsVisible(false) })
            }
          }
        }
        CreatorVisibilityState.CREATOR_ONLY_INVISIBLE -> {
          // CREATOR_ONLY_INVISIBLE is the reverse: only local entities are hidden.
          if (entity.`isLocal`()) {
            val `sceneObject`: CompletableFuture<SceneObject>? =
                sceneObjectSystem.getSceneObject(entity)
            if (`sceneObject` != null) {
              `sceneObject`.thenAccept({ it.setIsVisible(false) })
            }
          }
        }
      }
    }
  }

  public override fun `getDependencies`(): SystemDependencies =
      SystemDependencies(
          mutableSetOf(
              SystemDependencyConfig(VisibleSystem::class),
              SystemDependencyConfig(MeshCreationSystem::class),
          ))
}
