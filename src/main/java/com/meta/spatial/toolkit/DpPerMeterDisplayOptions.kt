/*
 * Converts a panel's size in meters into a layout size in dp and a layout DPI, and writes them
 * into the PanelConfigOptions it is applied to.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/**
 * Options for configuring the per-meter display.
 *
 * This class allows specifying the DP (density-independent pixel) to meter ratio and an optional
 * resolution scale. It can modify `PanelConfigOptions` to ensure the panel's layout width and
 * height are correctly set and its DPI is adjusted accordingly.
 */
data class DpPerMeterDisplayOptions(val dpPerMeter: Float=500F, val resolutionScale: Float=1F): PanelConfigOptionsModifier, UIPanelDisplayOptions {

  override fun applyTo(options: PanelConfigOptions) {
    // Any shape other than quad or cylinder fails here with IllegalArgumentException before any
    // option is written.
    require( options.panelShapeType == PanelShapeType.QUAD || options.panelShapeType == PanelShapeType.CYLINDER) {
      "DpPerMeterDisplay can only be used with Quad or Cylinder shapes"
    }

    // With the defaults, a 0.8 m by 0.5 m panel lays out as 400 by 250 dp, and a resolutionScale
    // of 1.5 gives a DPI of 432.
    options.layoutWidthInDp = options.width * dpPerMeter
    options.layoutHeightInDp = options.height * dpPerMeter
    // 288 is the base DPI, scaled by resolutionScale
    options.layoutDpi = (288 * resolutionScale).toInt()
  }
}
