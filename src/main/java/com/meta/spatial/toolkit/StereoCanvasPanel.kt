/*
 * Maps a stereo canvas layout to the runtime stereo mode and to the full buffer size, and reads a
 * panel shape's width in meters; settings and registration use these to size stereo panels.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.StereoMode

internal fun MediaPanelShapeOptions.widthInMeters(): Float {
  return when (this) {
    is QuadShapeOptions -> width
    is CylinderShapeOptions -> width
    else -> 0.0f
  }
}

internal fun StereoCanvasLayout.toStereoMode(): StereoMode {
  return when (this) {
    StereoCanvasLayout.Mono -> StereoMode.None
    StereoCanvasLayout.SideBySide -> StereoMode.LeftRight
    StereoCanvasLayout.TopBottom -> StereoMode.UpDown
  }
}

internal fun StereoCanvasLayout.fullWidthPx(perEyeWidthPx: Int): Int {
  return when (this) {
    StereoCanvasLayout.Mono -> perEyeWidthPx
    // Side-by-side packs both eyes horizontally, so a 1024 px per-eye width gives a 2048 px buffer
    // while height stays per-eye.
    StereoCanvasLayout.SideBySide -> perEyeWidthPx * 2
    StereoCanvasLayout.TopBottom -> perEyeWidthPx
  }
}

internal fun StereoCanvasLayout.fullHeightPx(perEyeHeightPx: Int): Int {
  return when (this) {
    StereoCanvasLayout.Mono -> perEyeHeightPx
    StereoCanvasLayout.SideBySide -> perEyeHeightPx
    StereoCanvasLayout.TopBottom -> perEyeHeightPx * 2
  }
}
