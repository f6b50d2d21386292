/*
 * Lets code draw into a stereo canvas panel. requestRender draws the given block on the main
 * thread; while the panel's surface cannot be locked yet, it tries again on the next frame. A
 * request made while an earlier one still waits replaces it.
 */
package com.meta.spatial.toolkit

import android.os.Handler
import android.os.Looper
import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

class StereoCanvasPanelController
internal constructor(private val surfaceLayer: StereoCanvasSurfaceLayer) {
  private val handler = Handler(Looper.getMainLooper())
  private var pending: ((StereoCanvasPanelScope) -> Unit)? = null

  fun requestRender(block: (StereoCanvasPanelScope) -> Unit) {
    val waiting = synchronized(this) { (pending != null).also { pending = block } }
    if (!waiting) handler.post(::drawPending)
  }

  private fun drawPending() {
    val block = synchronized(this) { pending.also { pending = null } } ?: return
    if (!surfaceLayer.withCanvas(block)) {
      val retry = synchronized(this) { (pending == null).also { if (it) pending = block } }
      if (retry) handler.postDelayed(::drawPending, FRAME_MS)
    }
  }

  private companion object {
    const val FRAME_MS = 16L
  }
}
