/*
 * Computes the total surface size and the per-eye rectangles for a stereo layout. Both per-eye
 * sizes must be positive, or require throws IllegalArgumentException. Mono uses one surface-sized
 * rect for both eyes. SideBySide doubles the width: with 512x512 per eye, the surface is 1024x512
 * and the right rect spans x 512–1024. TopBottom doubles the height instead, so the right rect
 * spans y 512–1024.
 */
@file:JvmName("StereoCanvasSurfaceLayerKt")

package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

@PublishedApi
internal fun createViewportInfo(
    layout: StereoCanvasLayout,
    perEyeWidthPx: Int,
    perEyeHeightPx: Int,
): StereoCanvasViewportInfo {
  require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
  require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }

  return when (layout) {
    StereoCanvasLayout.Mono ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx,
            surfaceHeightPx = perEyeHeightPx,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )

    StereoCanvasLayout.SideBySide ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx * 2,
            surfaceHeightPx = perEyeHeightPx,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(perEyeWidthPx, 0, perEyeWidthPx * 2, perEyeHeightPx),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )

    StereoCanvasLayout.TopBottom ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx,
            surfaceHeightPx = perEyeHeightPx * 2,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(0, perEyeHeightPx, perEyeWidthPx, perEyeHeightPx * 2),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )
  }
}
