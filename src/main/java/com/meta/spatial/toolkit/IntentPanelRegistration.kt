/*
 * Registers a panel whose content comes from an Android Intent built for each entity. panelCreator
 * returns a factory that asks intentCreator for the intent and settingsCreator for the
 * PanelSettings. It then builds a PanelSceneObject from them, converting the settings with
 * toPanelConfigOptions.
 */
package com.meta.spatial.toolkit

import android.content.Intent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * This registration is used to attach the panel to a given [Entity]
 *
 * It will call the [intentCreator] to create a new [Intent] from [Entity]. It will also pass in the [PanelSettings] to the panel.
 */
class IntentPanelRegistration(
    registrationId: Int,
    private val intentCreator: (Entity) -> Intent,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {

  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    return { ent ->
      val intent = intentCreator(ent)
      val panelSettings = settingsCreator(ent)
      var panelSceneObject =
          PanelSceneObject(
              scene,
              spatialContext,
              intent,
              ent,
              panelSettings.toPanelConfigOptions(),
          )
      // Setup runs only after construction, so the callback gets a finished panel; the default
      // callback does nothing.
      panelSetup(panelSceneObject, ent)
      panelSceneObject
    }
  }
}
