/*
 * Registers a panel that shows an Android activity. panelCreator returns a factory that asks
 * classIdCreator for the activity class and settingsCreator for the PanelSettings of each entity,
 * builds a PanelSceneObject that starts that activity on the panel's surface, then runs panelSetup.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class ActivityPanelRegistration(
    registrationId: Int,
    private val classIdCreator: (Entity) -> Class<*>,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {

  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    return { ent ->
      val panelSceneObject =
          PanelSceneObject(
              scene,
              spatialContext,
              classIdCreator(ent),
              ent,
              settingsCreator(ent).toPanelConfigOptions(),
          )
      panelSetup(panelSceneObject, ent)
      panelSceneObject
    }
  }
}
