/*
 * Runs caller draw lambdas once per eye region of a locked Canvas, clipping to and translating
 * into each eye's rect. Panel distance and IPD are read once, when the scope is built, from the
 * scene's viewer pose and eye offsets. drawStereo turns a depth offset into a pixel disparity, and
 * drawStereoRaw splits that disparity half to each eye in opposite directions.
 */
package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * [StereoCanvasPanelScope] implementation that converts authoring-space depth offsets to per-eye
 * shifts using the current scene's IPD and the panel's distance from the viewer.
 */
@PublishedApi
internal class StereoCanvasPanelScopeImpl(
    private val canvas: Canvas,
    private val viewport: StereoCanvasViewportInfo,
    scene: Scene,
    entity: Entity,
    override val panelWidthMeters: Float,
) : StereoCanvasPanelScope {

  override val perEyeWidthPx: Int = viewport.perEyeWidthPx

  override val perEyeHeightPx: Int = viewport.perEyeHeightPx

  override val layout: StereoCanvasLayout = viewport.layout

  override val panelDistanceMeters: Float =
      scene.getViewerPose().t.distanceTo(entity.getAbsoluteTransform().t)

  override val ipdMeters: Float =
      scene.getEyeOffsets().let { (left, right) -> right.x - left.x }.takeIf { it > 0f }
          ?: StereoCanvasPanelScope.defaultStereoFallbackIpdMeters

  override fun clear(color: Int) {
    // The CLEAR pass wipes to full transparency first, so a translucent color replaces old pixels
    // instead of blending over them.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    if (color != Color.TRANSPARENT) {
      canvas.drawColor(color)
    }
  }

  override fun drawFlat(draw: Canvas.() -> Unit) {
    drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
    if (viewport.layout != StereoCanvasLayout.Mono) {
      drawToEye(viewport.rightEyeRect, shiftXPx = 0f, draw)
    }
  }

  override fun drawStereo(depthOffsetMeters: Float, draw: Canvas.() -> Unit) {
    drawStereoRaw(computeDisparityPx(depthOffsetMeters), draw)
  }

  override fun drawStereoRaw(disparityPx: Float, draw: Canvas.() -> Unit) {
    if (viewport.layout == StereoCanvasLayout.Mono) {
      // Mono has no right eye; fall back to a centered draw.
      drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
      return
    }
    // A positive disparity moves the left image right and the right image left. This matches a
    // positive depth offset, which shortens contentDistance and brings content nearer.
    val halfDisparityPx = disparityPx * 0.5f
    drawToEye(viewport.leftEyeRect, shiftXPx = halfDisparityPx, draw)
    drawToEye(viewport.rightEyeRect, shiftXPx = -halfDisparityPx, draw)
  }

  private fun computeDisparityPx(depthOffsetMeters: Float): Float {
    if (depthOffsetMeters == 0f || panelWidthMeters <= 0f) {
      return 0f
    }
    val contentDistance = panelDistanceMeters - depthOffsetMeters
    // When the offset reaches the panel distance, the content would sit at or behind the viewer
    // and the division would blow up. In that case no shift is applied.
    if (contentDistance < MIN_CONTENT_DISTANCE_METERS) {
      return 0f
    }
    val panelPxPerMeter = perEyeWidthPx / panelWidthMeters
    // For example, IPD 0.064, offset 0.1, distance 1.0, width 1 m and 1000 px give
    // 0.064*0.1*1000/0.9 ≈ 7.1 px, or about 3.6 px per eye.
    return ipdMeters * depthOffsetMeters * panelPxPerMeter / contentDistance
  }

  private fun drawToEye(rect: Rect, shiftXPx: Float, draw: Canvas.() -> Unit) {
    // Restoring in finally keeps one eye's clip and translation from leaking into the next, even
    // if draw throws.
    val saveCount = canvas.save()
    try {
      canvas.clipRect(rect)
      canvas.translate(rect.left + shiftXPx, rect.top.toFloat())
      canvas.draw()
    } finally {
      canvas.restoreToCount(saveCount)
    }
  }

  private companion object {
    const val MIN_CONTENT_DISTANCE_METERS: Float = 0.01f
  }
}
