/*
 * Settings of a media panel whose frames can also be read back from a scene texture.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class ReadableMediaPanelSettings(
    val shape: MediaPanelShapeOptions,
    val display: PixelDisplayOptions,
    val rendering: ReadableMediaPanelRenderOptions = ReadableMediaPanelRenderOptions(),
) : PanelSettings {

  override fun toPanelConfigOptions(): PanelConfigOptions {
    return PanelConfigOptions().also {
      rendering.applyTo(it)
      shape.applyTo(it)
      display.applyTo(it)
    }
  }
}
