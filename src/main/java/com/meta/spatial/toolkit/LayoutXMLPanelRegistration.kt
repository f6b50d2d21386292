/*
 * Registers a panel whose view is inflated from a layout resource id chosen for each entity.
 * panelCreator returns a factory that gets the id from layoutIdCreator and the settings from
 * settingsCreator, then builds a PanelSceneObject from them. It then hands the panel's root view,
 * the panel and the entity to panelSetupWithRootView. A panel without a root view is never
 * returned, because that case throws instead.
 */
package com.meta.spatial.toolkit

import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * This registration is used to attach the panel to a given [Entity]
 *
 * It will pass in a layout id from [layoutIdCreator] and pass in the [PanelSettings]. The layout id is parsed and will create a panel representing the view defined in that layout XML.
 */
class LayoutXMLPanelRegistration(
    registrationId: Int,
    private val layoutIdCreator: (Entity) -> Int,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithRootView: (
        rv: View,
        PanelSceneObject,
        Entity
    ) -> Unit = { _: View, _: PanelSceneObject, _ -> },
) : PanelRegistration(registrationId, {}) {

  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    return { ent ->
      val layoutId = layoutIdCreator(ent)
      val panelSettings = settingsCreator(ent)
      var panelSceneObject =
          PanelSceneObject(
              scene,
              spatialContext,
              layoutId,
              ent,
              panelSettings.toPanelConfigOptions(),
          )
      // let returns Unit here, which is never null, so the elvis throw fires only when rootView is
      // null.
      panelSceneObject.getRootView()?.let {
        panelSetupWithRootView(it, panelSceneObject, ent)
      } ?: throw IllegalArgumentException(
          "Panel rootView is null for entity $ent with layoutId $layoutId. Something has failed in creation of PanelDisplay."
      )
      panelSceneObject
    }
  }
}
