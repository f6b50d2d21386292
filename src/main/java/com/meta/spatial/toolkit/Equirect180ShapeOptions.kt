/*
 * Reshapes a panel's config into a 180-degree equirectangular media surface of the given radius by
 * mutating the passed options in place. Glass is turned off. An existing layer config is rebuilt
 * for the new shape, not created.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType
import kotlin.math.PI

/**
 * Represents the options for configuring a 180-degree equirectangular panel shape.
 */
public data class Equirect180ShapeOptions(val radius: Float = 5.0f) :
    PanelConfigOptionsModifier, MediaPanelShapeOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT180
    options.radiusForCylinderOrSphere = radius
    // With no layer config, only the shape fields change and no layer is added.
    if (options.layerConfig != null) {
      options.layerConfig =
          EquirectLayerConfig(radius, PI.toFloat(), PI.toFloat() / 2f, -PI.toFloat() / 2f).also {
            // These reads still see the old config because the property is reassigned only after
            // also returns, so blend, color, depth, secure and filter settings carry over.
            it.alphaBlend = options.layerConfig!!.alphaBlend
            it.colorScaleBias = options.layerConfig!!.colorScaleBias
            it.zIndex = options.layerConfig!!.zIndex
            it.secure = options.layerConfig!!.secure
            it.filters = options.layerConfig!!.filters
          }
    }
  }
}
