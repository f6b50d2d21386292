/*
 * A flat panel of the given width and height in meters.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

data class QuadShapeOptions(val width: Float = 1f, val height: Float = 1f) :
    PanelConfigOptionsModifier, MediaPanelShapeOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.panelShapeType = PanelShapeType.QUAD
    options.width = width
    options.height = height
  }
}
