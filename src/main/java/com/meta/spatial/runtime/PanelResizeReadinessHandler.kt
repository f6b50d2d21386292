/*
 * Lets a caller decide when a resized panel's view counts as ready: awaitReady calls onReady once
 * the view has taken the new size.
 */
package com.meta.spatial.runtime

import android.view.View

fun interface PanelResizeReadinessHandler {
  fun awaitReady(view: View, onReady: () -> Unit)
}
