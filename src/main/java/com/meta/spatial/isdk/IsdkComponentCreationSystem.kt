/*
 * Gives each panel its ISDK components: when an entity's Panel changes, it waits for the panel's
 * scene object and then calls createIsdkComponents, which adds IsdkPanelDimensions for quad and
 * cylinder panels and fills it from the panel's shape.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem

class IsdkComponentCreationSystem : SystemBase() {
  override fun execute() {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    for (entity in Query.where { changed(Panel.id) }.eval()) {
      sceneObjectSystem.getSceneObject(entity)?.thenAccept { sceneObject ->
        (sceneObject as? PanelSceneObject)?.createIsdkComponents(entity)
      }
    }
  }
}
