/*
 * Asks for a flat compositor layer whatever the panel's shape.
 */
package com.meta.spatial.runtime

class QuadLayerConfig(
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0,
) : LayerConfig(alphaBlend, colorScaleBias, zIndex)
