/*
 * Registers panels whose scene object exposes a Surface that is handed to a caller-supplied
 * consumer. The creator derives settings per entity, builds the PanelSceneObject from them, passes
 * its surface to surfaceConsumer, runs panelSetup, and then returns the object.
 */
package com.meta.spatial.toolkit

import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class VideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (Entity, Surface) -> Unit,
    private val settingsCreator: (Entity) -> MediaPanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) :
    PanelRegistration(
        registrationId,
        {},
    ) {
  // The surface reaches surfaceConsumer before panelSetup runs, and panelSetup does nothing by
  // default.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): Function1<Entity, PanelSceneObject> =
      { ent ->
        val panelSettings = settingsCreator(ent)
        val sceneObject = PanelSceneObject(scene, ent, panelSettings.toPanelConfigOptions())
        surfaceConsumer(ent, sceneObject.surface)
        panelSetup(sceneObject, ent)
        sceneObject
      }
}
