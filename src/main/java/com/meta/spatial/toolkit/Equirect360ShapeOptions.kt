/*
 * Reshapes a panel's config into a full 360-degree equirectangular surface of the given radius by
 * mutating the options in place, turning glass off and rebuilding any existing layer config.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType
import kotlin.math.PI

/**
 * Represents the options for configuring a 360-degree equirectangular panel shape.
 */
public data class Equirect360ShapeOptions(val radius: Float = 5.0f) :
    PanelConfigOptionsModifier, MediaPanelShapeOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT
    options.radiusForCylinderOrSphere = radius
    if (options.layerConfig != null) {
      options.layerConfig =
          EquirectLayerConfig(radius, 2f * PI.toFloat(), PI.toFloat() / 2f, -PI.toFloat() / 2f)
              .also {
                // The old config is still in place while also runs, so its display settings are
                // copied onto the replacement.
                it.alphaBlend = options.layerConfig!!.alphaBlend
                it.colorScaleBias = options.layerConfig!!.colorScaleBias
                it.zIndex = options.layerConfig!!.zIndex
                it.secure = options.layerConfig!!.secure
                it.filters = options.layerConfig!!.filters
              }
    }
  }
}
