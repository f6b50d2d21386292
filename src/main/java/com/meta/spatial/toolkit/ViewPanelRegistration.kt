/*
 * Builds panels whose Android view is made per entity: the returned creator reads that entity's
 * PanelSettings, wraps the two-argument view factory into the context-only form PanelSceneObject
 * takes, then passes the panel's root view to the optional setup hook before returning the panel.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class ViewPanelRegistration(
    registrationId: Int,
    private val dynamicViewCreator: (Entity, Context) -> View,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithRootView: (View, PanelSceneObject, Entity) -> Unit = { _, _, _ -> },
) : PanelRegistration(registrationId, {}) {

  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext
  ): (Entity) -> PanelSceneObject {
    return { ent ->
      val panelSettings: PanelSettings = settingsCreator(ent)
      val rawViewCreator: (Context) -> View = { context -> dynamicViewCreator(ent, context) }

      val panelSceneObject =
          PanelSceneObject(
              scene,
              spatialContext,
              ent,
              panelSettings.toPanelConfigOptions(),
              rawViewCreator,
          )

      // The setup hook needs a real view, so a null root view throws IllegalArgumentException
      // instead of returning a panel.
      val rootView =
          panelSceneObject.getRootView()
              ?: throw IllegalArgumentException(
                  "Panel rootView is null for entity $ent with dynamic view creation. Something has failed in creation of PanelDisplay."
              )
      panelSetupWithRootView(rootView, panelSceneObject, ent)
      panelSceneObject
    }
  }
}
