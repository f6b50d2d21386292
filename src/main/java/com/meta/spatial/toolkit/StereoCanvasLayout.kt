/*
 * How a stereo canvas packs the two eyes' images into one buffer: one image for both eyes, left
 * and right side by side, or left above right.
 */
package com.meta.spatial.toolkit

enum class StereoCanvasLayout {
  Mono,
  SideBySide,
  TopBottom,
}
