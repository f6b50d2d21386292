/*
 * Declares the drawing scope passed to stereo canvas render callbacks. It exposes panel geometry,
 * per-eye buffer size, IPD and layout, and offers flat, depth-based and pixel-disparity drawing. A
 * process-wide fallback IPD lives in the companion.
 */
package com.meta.spatial.toolkit

import android.graphics.Canvas
import android.graphics.Color

/**
 * A scope for drawing the full Canvas using panel parameters and the specified
 * [StereoCanvasLayout].
 *
 * This is a dedicated interface for [StereoCanvasPanelController.requestRender] operations.
 */
interface StereoCanvasPanelScope {
  /**
   * Physical width of the panel in meters. Together with perEyeWidthPx it gives the
   * pixels-per-meter scale that drawStereo uses when it converts depth to disparity.
   */
  val panelWidthMeters: Float
  /**
   * Viewing distance that drawStereo combines with ipdMeters to turn a depth offset into a pixel
   * disparity.
   */
  val panelDistanceMeters: Float
  val perEyeWidthPx: Int
  val perEyeHeightPx: Int
  /** IPD used for stereo conversions. */
  val ipdMeters: Float
  /**
   * Selects the buffer packing and decides which half gets the eye with positive disparity: the
   * right half in side-by-side, the bottom half in top-bottom.
   */
  val layout: StereoCanvasLayout

  fun clear(color: Int = Color.TRANSPARENT)

  /**
   * Draws the same content to both eyes (disparity is 0).
   *
   * In stereo layouts, this renderer is invoked twice and drawn into the appropriate per-eye halves
   * for the active layout.
   *
   * @param draw Renderer that draws a single eye buffer.
   */
  fun drawFlat(draw: (Canvas) -> Unit)

  /**
   * Draws per-eye content using a world-space depth offset.
   *
   * This is a convenience API over [drawStereoRaw] that converts `depthOffsetMeters` to pixels
   * using:
   * - `panelDistanceMeters`
   * - `ipdMeters`
   * - the panel's world width in meters implied by `perEyeWidthPx` and the panel's pixel-per-meter
   *   scale
   *
   * @param depthOffsetMeters World-space depth offset in meters. Negative values bring content
   *   closer to the viewer; positive values push content away from the viewer.
   * @param draw Renderer that draws a single eye buffer.
   */
  fun drawStereo(depthOffsetMeters: Float, draw: (Canvas) -> Unit)

  /**
   * Draws per-eye content using a disparity measured in pixels.
   *
   * This is the low-level primitive used by [drawStereo].
   *
   * The eye with positive disparity is drawn right in side-by-side and bottom in top-bottom. The
   * other eye is drawn with disparity 0.
   *
   * @param disparityPx Disparity in pixels between left/right eye images at panel scale. Negative
   *   values bring content closer to the viewer; positive values push content away from the
   *   viewer.
   * @param draw Renderer that draws a single eye buffer.
   */
  fun drawStereoRaw(disparityPx: Float, draw: (Canvas) -> Unit)

  companion object {
    /**
     * Default IPD fallback for the StereoCanvas convenience scope.
     *
     * Applied when callers use stereo convenience APIs without an explicit [ipdMeters] value.
     */
    @JvmStatic
    var defaultStereoFallbackIpdMeters: Float = 0.063f
      set(value) {
        // Rejects zero and negative values. A setter call with 0.0f throws
        // IllegalArgumentException and leaves the previous value in place.
        require(value > 0.0f) { "defaultStereoFallbackIpdMeters must be > 0." }
        field = value
      }
  }
}
