/*
 * Draws the content of a stereo canvas panel for an entity into the scope it is given.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

fun interface StereoCanvasPanelRenderer {
  fun render(entity: Entity, scope: StereoCanvasPanelScope)
}
