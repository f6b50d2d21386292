/*
 * Maps a panel render mode onto PanelConfigOptions: Mesh clears the layer config, while Layer sets
 * a layer config along with its blend type and feathered-edge flag.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions

/** UI Panel render options component data */
data class UIPanelRenderOptions(
    /** UI Panel render mode */
    val renderMode: PanelRenderMode = PanelRenderMode.Layer()
) : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    when (renderMode) {
      is PanelRenderMode.Mesh -> {
        options.layerConfig = null
      }
      is PanelRenderMode.Layer -> {
        // A null filters value becomes 0.
        options.layerConfig = LayerConfig(filters = renderMode.filters ?: 0)
        options.layerBlendType = renderMode.layerBlendType
        options.enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
      }
    }
  }
}
