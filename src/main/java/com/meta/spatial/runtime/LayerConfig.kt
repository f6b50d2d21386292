/*
 * Asks for a panel to be drawn through a compositor layer and holds the layer's settings; optional
 * settings left null keep the layer's defaults. The plain class lets the panel shape pick the layer
 * type, the subclasses pick it themselves.
 */
package com.meta.spatial.runtime

open class LayerConfig(
    var alphaBlend: LayerAlphaBlend? = null,
    var colorScaleBias: LayerColorScaleBias? = null,
    var zIndex: Int = 0,
    var secure: Boolean = false,
    var filters: Int = 0,
)
