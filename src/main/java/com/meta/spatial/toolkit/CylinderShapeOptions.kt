/*
 * A panel bent around a vertical cylinder of the given radius; width is the arc length and height
 * the straight height, both in meters.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

data class CylinderShapeOptions(val radius: Float, val width: Float, val height: Float) :
    PanelConfigOptionsModifier, MediaPanelShapeOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.panelShapeType = PanelShapeType.CYLINDER
    options.radiusForCylinderOrSphere = radius
    options.width = width
    options.height = height
  }
}
