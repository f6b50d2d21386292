/*
 * The Android Surface a panel's content is drawn into, with what the engine shows it through: a
 * swapchain for a compositor layer, a scene texture for the panel mesh, or both. The engine builds
 * the Surface that feeds them; a null surface means it could not. destroy releases all three.
 */
package com.meta.spatial.runtime

import android.view.Surface

class PanelSurface(
    private val scene: Scene,
    val widthInPx: Int,
    val heightInPx: Int,
    val mips: Int,
    val samplerConfig: SamplerConfig,
    val useSwapchain: Boolean,
    val useTexture: Boolean,
    val fragmentShader: String?,
    val isProtected: Boolean,
) {
  val swapchain: SceneSwapchain? =
      if (useSwapchain) {
        SceneSwapchain(
            nativeCreateSwapchain(scene.handle, widthInPx, heightInPx, mips, isProtected))
      } else {
        null
      }

  val texture: SceneTexture? =
      if (useTexture) SceneTexture(widthInPx, heightInPx, mips, samplerConfig) else null

  var surface: Surface? =
      nativeCreateSurface(
          scene.handle, swapchain?.handle ?: 0L, texture?.handle ?: 0L, fragmentShader)
    private set

  fun destroy() {
    surface?.release()
    surface = null
    swapchain?.let { nativeDestroySwapchain(scene.handle, it.handle) }
    texture?.destroy()
  }

  private external fun nativeCreateSwapchain(
      appInst: Long,
      width: Int,
      height: Int,
      mips: Int,
      isProtected: Boolean,
  ): Long

  private external fun nativeCreateSurface(
      appInst: Long,
      swapchain: Long,
      texture: Long,
      fragmentShader: String?,
  ): Surface?

  private external fun nativeDestroySwapchain(appInst: Long, swapchain: Long)
}
