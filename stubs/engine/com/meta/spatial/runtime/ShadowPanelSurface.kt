/*
 * Stand-in for the engine's panel surfaces behind PanelSurface (libMetaSpatialSDK): a swapchain
 * gets a handle, and the Surface that feeds a swapchain or texture is an Android Surface on a
 * SurfaceTexture, which views, activities and players can draw into; what they draw goes nowhere.
 */
package com.meta.spatial.runtime

import android.graphics.SurfaceTexture
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PanelSurface::class)
class ShadowPanelSurface {
  @Implementation
  fun nativeCreateSwapchain(appInst: Long, width: Int, height: Int, mips: Int, isProtected: Boolean): Long =
      SceneEngine.newHandle()

  @Implementation
  fun nativeCreateSurface(appInst: Long, swapchain: Long, texture: Long, fragmentShader: String?): Surface? =
      if (swapchain == 0L && texture == 0L) null else Surface(SurfaceTexture(0))
}
