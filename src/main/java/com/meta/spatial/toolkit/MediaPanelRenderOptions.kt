/*
 * Render settings of a media panel (video): its stereo mode, and mesh or compositor layer. Unlike
 * ReadableMediaPanelRenderOptions it does not force a scene texture, so a layer panel's frames go
 * to the compositor only.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.StereoMode

data class MediaPanelRenderOptions(
    val stereoMode: StereoMode = StereoMode.None,
    val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    options.stereoMode = stereoMode
    when (renderMode) {
      is PanelRenderMode.Mesh -> options.layerConfig = null
      is PanelRenderMode.Layer -> {
        options.forceSceneTexture = false
        options.layerConfig = LayerConfig(filters = renderMode.filters ?: 0)
        options.layerBlendType = renderMode.layerBlendType
        options.enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
      }
    }
  }
}
