/*
 * Gives a UI panel a fixed layout size in dp, whatever its size in meters.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class DpDisplayOptions(val width: Float, val height: Float) :
    PanelConfigOptionsModifier, UIPanelDisplayOptions {

  override fun applyTo(options: PanelConfigOptions) {
    options.layoutWidthInDp = width
    options.layoutHeightInDp = height
  }
}
