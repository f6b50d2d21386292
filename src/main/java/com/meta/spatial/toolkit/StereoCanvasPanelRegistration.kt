/*
 * Builds stereo canvas panels. For each entity it derives settings, creates the panel scene
 * object, wraps that object's surface in a stereo surface layer sized from the settings, and hands
 * a controller to the renderer and to an optional setup hook. The base registration gets an empty
 * settings block because settings come from settingsCreator for each entity.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

/** Internal [PanelRegistration] for stereo canvas panels. Not part of the public API. */
internal class StereoCanvasPanelRegistration(
    registrationId: Int,
    private val settingsCreator: (Entity) -> StereoCanvasPanelSettings,
    private val renderer: StereoCanvasPanelRenderer,
    private val panelSetup: (StereoCanvasPanelController, PanelSceneObject, Entity) -> Unit =
        { _, _, _ -> },
) : PanelRegistration(registrationId, {}) {
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (ent: Entity) -> PanelSceneObject {
    return { ent: Entity ->
      val panelSettings = settingsCreator(ent)
      val panelSceneObject = PanelSceneObject(scene, ent, panelSettings.toPanelConfigOptions())
      val surfaceLayer =
          StereoCanvasSurfaceLayer(
              surface = panelSceneObject.surface,
              layout = panelSettings.layout,
              perEyeWidthPx = panelSettings.perEyeWidthPx,
              perEyeHeightPx = panelSettings.perEyeHeightPx,
              scene = scene,
              entity = ent,
              panelWidthMeters = panelSettings.shape.widthInMeters(),
          )
      val controller = StereoCanvasPanelController(surfaceLayer)
      // The renderer callback is registered before panelSetup runs, so the setup hook always
      // receives a controller that already has a render request.
      controller.requestRender { scope -> renderer.render(ent, scope) }
      panelSetup(controller, panelSceneObject, ent)
      panelSceneObject
    }
  }
}
