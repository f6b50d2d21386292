/*
 * Ties a Surface to stereo drawing. The viewport is computed once at construction. Each withCanvas
 * call checks the surface, locks a canvas, runs render in a fresh scope, and always unlocks and
 * posts. It returns false when no canvas could be obtained.
 */
package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope

/** Backing-surface wrapper for a stereo panel — locks a hardware Canvas, runs user draw code. */
@PublishedApi
internal class StereoCanvasSurfaceLayer(
    private val surface: Surface,
    private val layout: StereoCanvasLayout,
    private val perEyeWidthPx: Int,
    private val perEyeHeightPx: Int,
    private val scene: Scene,
    private val entity: Entity,
    private val panelWidthMeters: Float,
) {
  /**
   * Non-positive per-eye sizes make createViewportInfo throw, so construction fails early.
   */
  private val viewport: StereoCanvasViewportInfo =
      createViewportInfo(layout, perEyeWidthPx, perEyeHeightPx)

  fun withCanvas(render: StereoCanvasPanelScope.() -> Unit): Boolean {
    if (!surface.isValid) {
      return false
    }

    val canvas = lockCanvas() ?: return false

    try {
      // A new scope per call re-reads viewer distance and IPD every frame.
      StereoCanvasPanelScopeImpl(canvas, viewport, scene, entity, panelWidthMeters).render()
    } finally {
      // Posting in finally keeps the surface from staying locked if render throws.
      surface.unlockCanvasAndPost(canvas)
    }
    return true
  }

  // Prefers a hardware canvas; falls back to a software canvas only if that throws.
  private fun lockCanvas(): Canvas? {
    return try {
      surface.lockHardwareCanvas()
    } catch (e: Throwable) {
      try {
        surface.lockCanvas(null)
      } catch (e1: Throwable) {
        null
      }
    }
  }
}
