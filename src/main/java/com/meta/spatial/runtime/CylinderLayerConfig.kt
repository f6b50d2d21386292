/*
 * Describes a cylindrical panel layer by its radius and derives its arc angle and aspect ratio
 * from a panel shape.
 */
package com.meta.spatial.runtime

import kotlin.math.PI

@Deprecated("Use PanelConfigOptions.panelShapeType instead")
public class CylinderLayerConfig(
    public var radius: Float,
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0,
) : LayerConfig(alphaBlend, colorScaleBias, zIndex) {
  public fun getCentralAngle(config: PanelShapeConfig): Float {
    // Width over radius gives the arc in radians, capped at pi; for example, width 2 and radius 1
    // give 2.
    return minOf(config.width / radius, PI.toFloat())
  }

  public fun getAspectRatio(config: PanelShapeConfig): Float {
    return config.width / config.height
  }
}
