/*
 * Registers a panel type whose content is a single full-size SurfaceView, so media can be drawn
 * into its Surface. panelCreator returns a factory that runs for each entity. It builds panel
 * options from settingsCreator, creates a PanelSceneObject with that view, then hooks the
 * SurfaceView so that surfaceConsumer receives the entity and its Surface once the surface exists.
 * panelSetup runs last for extra per-entity configuration.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.LinearLayout
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class ReadableVideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (Entity, Surface) -> Unit,
    private val settingsCreator: (Entity) -> ReadableMediaPanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) :
    PanelRegistration(
        registrationId = registrationId,
        init = {},
    ) {
  // The returned lambda runs once per entity; scene and spatialContext are captured from this
  // call.
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext
  ): ((Entity) -> PanelSceneObject) {
    return { ent: Entity ->
      val panelSettings = settingsCreator(ent)

      // The layout must stay a LinearLayout whose first child is the SurfaceView, because the
      // lookup below casts on exactly that shape.
      val rawViewCreator: ((Context) -> LinearLayout) = { context: Context ->
        val linearLayout = LinearLayout(context)
        linearLayout.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val surfaceView = SurfaceView(context)
        surfaceView.layoutParams =
            LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .apply { gravity = Gravity.CENTER }
        linearLayout.addView(surfaceView)
        linearLayout
      }
      val panelSceneObject =
          PanelSceneObject(
              scene = scene,
              ctx = spatialContext,
              ent = ent,
              config = panelSettings.toPanelConfigOptions(),
              getView = rawViewCreator,
          )

      // requireNotNull throws IllegalArgumentException with this message if the panel produced no
      // root view.
      val rootView =
          requireNotNull(panelSceneObject.getRootView()) {
            "Panel rootView is null for entity $ent with ReadableVideoSurfacePanel creation. Something has failed in creation of PanelDisplay."
          }
      val surfaceView =
          requireNotNull((rootView as LinearLayout).getChildAt(0) as SurfaceView?) {
            "Panel surfaceView is null for entity $ent with ReadableVideoSurfacePanel creation. Something has failed in creation of PanelDisplay."
          }

      surfaceView.holder.addCallback(
          object : SurfaceHolder.Callback {
            // Runs each time the surface is created, so a surface that is destroyed and recreated
            // delivers a new Surface to the consumer.
            override fun surfaceCreated(holder: SurfaceHolder) {
              surfaceConsumer(ent, surfaceView.holder.surface)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {}

            // Size changes and destruction are not forwarded to the consumer.
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
          })

      panelSetup(panelSceneObject, ent)

      panelSceneObject
    }
  }
}
