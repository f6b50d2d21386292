/*
 * Gives a media panel its buffer size in pixels, e.g. 3840 x 1080 for side-by-side video.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class PixelDisplayOptions(val width: Int, val height: Int) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    options.layoutWidthInPx = width
    options.layoutHeightInPx = height
  }
}
