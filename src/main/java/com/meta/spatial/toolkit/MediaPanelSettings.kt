/*
 * Settings of a media panel whose surface goes to a producer such as a video player: its shape,
 * its buffer size in pixels and how it is rendered.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class MediaPanelSettings(
    val shape: MediaPanelShapeOptions,
    val display: PixelDisplayOptions,
    val rendering: MediaPanelRenderOptions = MediaPanelRenderOptions(),
) : PanelSettings {

  override fun toPanelConfigOptions(): PanelConfigOptions {
    return PanelConfigOptions().also {
      rendering.applyTo(it)
      shape.applyTo(it)
      display.applyTo(it)
    }
  }
}
