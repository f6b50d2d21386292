/*
 * Small values the panel resize uses: a panel's pixel size at resize start, an interactor's
 * pointing ray in world space, and the layer, material and stereo mode that a Relayout resize
 * clips while the panel shrinks.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneLayer
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.StereoMode

internal data class PanelDimensionsPixels(val width: Int, val height: Int)

internal data class Ray(val origin: Vector3, val direction: Vector3)

internal data class RelayoutRenderingResources(
    val layer: SceneLayer,
    val material: SceneMaterial,
    val stereoMode: StereoMode,
)
