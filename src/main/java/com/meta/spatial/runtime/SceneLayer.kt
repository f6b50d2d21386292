/*
 * A compositor layer the scene draws from a swapchain, known to the engine by the id its create
 * call returned. Each setting is sent to the scene as it is assigned; destroy removes the layer
 * once, so a second call does nothing.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

abstract class SceneLayer(protected val scene: Scene, val id: Int) {
  private var removed = false

  var alphaBlend: LayerAlphaBlend? = null
    set(value) {
      field = value
      value?.let {
        scene.setLayerAlphaBlend(
            id,
            it.srcFactorColor.factor,
            it.dstFactorColor.factor,
            it.srcFactorAlpha.factor,
            it.dstFactorAlpha.factor)
      }
    }

  var secure: Boolean = false
    set(value) {
      field = value
      scene.setLayerSecure(id, value)
    }

  /** Bits from [LayerFilters]. */
  var filters: Int = 0
    set(value) {
      field = value
      scene.setLayerFilters(id, value)
    }

  var zIndex: Int = 0
    set(value) {
      field = value
      scene.setLayerZIndex(id, value)
    }

  var scale: Vector3 = Vector3(1f, 1f, 1f)
    set(value) {
      field = value
      scene.setLayerScale(id, value.x, value.y, value.z)
    }

  fun setColorScaleBias(scale: Vector4, bias: Vector4) {
    scene.setLayerColorScaleBias(
        id, scale.x, scale.y, scale.z, scale.w, bias.x, bias.y, bias.z, bias.w)
  }

  /** Shows only the UV rectangle from minUV to maxUV of the swapchain, for both eyes. */
  fun setClip(minUV: Vector2, maxUV: Vector2) {
    scene.setLayerClip(id, minUV.x, minUV.y, maxUV.x, maxUV.y)
  }

  fun destroy() {
    if (removed) return
    removed = true
    scene.removeLayer(id)
  }
}
