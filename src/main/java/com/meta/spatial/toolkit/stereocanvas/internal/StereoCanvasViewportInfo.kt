/*
 * The geometry of a stereo canvas: its layout, the whole surface size, and where each eye's image
 * sits in it and how large it is.
 */
package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

@PublishedApi
internal data class StereoCanvasViewportInfo(
    val layout: StereoCanvasLayout,
    val surfaceWidthPx: Int,
    val surfaceHeightPx: Int,
    val leftEyeRect: Rect,
    val rightEyeRect: Rect,
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
)
