/*
 * Holds the stereo canvas panel configuration and turns it into runtime PanelConfigOptions. It
 * first validates the per-eye sizes, then layers rendering, shape, layout-derived buffer size and
 * stereo mode, transparency, style and input onto one options object.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Configuration options specific to stereo canvas panels. */
data class StereoCanvasPanelSettings(
    /** The shape of the panel. Defaults to `QuadShapeOptions()`. */
    val shape: MediaPanelShapeOptions = QuadShapeOptions(),
    /** Per-eye buffer width (px). */
    val perEyeWidthPx: Int,
    /** Per-eye buffer height (px). */
    val perEyeHeightPx: Int,
    /** Layout used by the canvas for stereo output. Defaults to `StereoCanvasLayout.Mono`. */
    val layout: StereoCanvasLayout = StereoCanvasLayout.Mono,
    /**
     * Optional media panel rendering options, such as rendering order or QR code detection mode.
     *
     * Defaults to `MediaPanelRenderOptions()`.
     */
    val rendering: PanelConfigOptionsModifier = MediaPanelRenderOptions(),
    /** Whether the panel can have transparency. Defaults to `null`. */
    val enableTransparent: Boolean? = null,
    /** Style options for the panel, such as background color or border radius. */
    val style: PanelStyleOptions = PanelStyleOptions(),
    /** Input options for the panel, handling ray interaction behavior. */
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  /**
   * Converts these settings into `PanelConfigOptions`, validating buffer sizes first.
   *
   * @return The created `PanelConfigOptions`.
   * @throws IllegalArgumentException If [perEyeWidthPx] or [perEyeHeightPx] is `<= 0`.
   */
  override fun toPanelConfigOptions(): PanelConfigOptions {
    // Both checks run before any modifier is applied, so invalid sizes throw
    // IllegalArgumentException without building a PanelConfigOptions.
    require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
    require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }

    return PanelConfigOptions().also {
      rendering.applyTo(it)
      shape.applyTo(it)

      // These are set after shape.applyTo, so the layout-derived sizes replace any width or height
      // that the shape or rendering modifiers wrote. For TopBottom with 512x512 per eye, this
      // gives 512x1024.
      it.layoutWidthInPx = layout.fullWidthPx(perEyeWidthPx)
      it.layoutHeightInPx = layout.fullHeightPx(perEyeHeightPx)
      it.stereoMode = layout.toStereoMode()

      // A null enableTransparent leaves untouched whatever the defaults or the earlier modifiers
      // set.
      enableTransparent?.let { v -> it.enableTransparent = v }

      style.applyTo(it)
      input.applyTo(it)
    }
  }
}
