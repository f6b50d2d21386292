/*
 * A sealed choice between rendering a panel as a layer, with settings for blend type, feathered
 * edge and optional filters, or as a mesh, which carries no settings.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelShapeLayerBlendType

/** Specifies a rendering mode for a panel */
sealed class PanelRenderMode {

  /** Renders the panel as a layer. */
  data class Layer(
      val layerBlendType: PanelShapeLayerBlendType =
          PanelShapeLayerBlendType.MASKED,
      val enableLayerFeatheredEdge: Boolean = false,
      val filters: Int? = null
  ) : PanelRenderMode()

  class Mesh : PanelRenderMode()
}
