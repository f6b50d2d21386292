/*
 * A panel's shape settings plus how its content is laid out and rendered: the layout size in
 * pixels, or in dp with a DPI, the surface's mips, sampler and effect shader, the buttons that
 * click and the theme of inflated views.
 */
package com.meta.spatial.runtime

open class PanelConfigOptions : PanelShapeConfig() {
  var layoutWidthInPx: Int = 1024
  var layoutHeightInPx: Int = 768
  /** When above 0, the layout size in dp wins over the pixel size. */
  var layoutWidthInDp: Float = 0f
  var layoutHeightInDp: Float = 0f
  /** 0 means [DEFAULT_DPI]. */
  var layoutDpi: Int = 0
  var mips: Int = 1
  var samplerConfig: SamplerConfig = DEFAULT_PANEL_SAMPLER
  var effectShader: String? = null
  /** The [ButtonBits] that count as a click on this panel. */
  var clickButtons: Int =
      ButtonBits.ButtonA or ButtonBits.ButtonX or ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  var themeResourceId: Int = 0

  fun calcDPI(): Int = if (layoutDpi > 0) layoutDpi else DEFAULT_DPI

  /** Example: 500 dp at 288 dpi give 500 * 288 / 160 = 900 px. */
  fun calcLayoutWidthInPx(): Int =
      if (layoutWidthInDp > 0f) (layoutWidthInDp * calcDPI() / DEFAULT_DPI).toInt()
      else layoutWidthInPx

  fun calcLayoutHeightInPx(): Int =
      if (layoutHeightInDp > 0f) (layoutHeightInDp * calcDPI() / DEFAULT_DPI).toInt()
      else layoutHeightInPx

  companion object {
    /** Android's baseline density, at which one dp is one pixel. */
    const val DEFAULT_DPI = 160

    val DEFAULT_PANEL_SAMPLER =
        SamplerConfig(
            addressModeU = SamplerAddressMode.CLAMP_TO_EDGE,
            addressModeV = SamplerAddressMode.CLAMP_TO_EDGE)
  }
}
