/*
 * Settings of a panel showing Android UI (a layout, a view or an activity): its shape, how its
 * meters map to layout dp, how it is rendered, styled and clicked. The shape is applied before the
 * display options, which may read the panel's size in meters.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

data class UIPanelSettings(
    val shape: PanelConfigOptionsModifier = QuadShapeOptions(),
    val display: UIPanelDisplayOptions = DpPerMeterDisplayOptions(),
    val rendering: UIPanelRenderOptions = UIPanelRenderOptions(),
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {

  override fun toPanelConfigOptions(): PanelConfigOptions {
    return PanelConfigOptions().also {
      rendering.applyTo(it)
      shape.applyTo(it)
      display.applyTo(it)
      style.applyTo(it)
      input.applyTo(it)
    }
  }
}
