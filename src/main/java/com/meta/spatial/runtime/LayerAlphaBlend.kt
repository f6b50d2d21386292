/*
 * Source and destination blend factors, for color and for alpha, of a compositor layer.
 */
package com.meta.spatial.runtime

data class LayerAlphaBlend(
    val srcFactorColor: BlendFactor,
    val dstFactorColor: BlendFactor,
    val srcFactorAlpha: BlendFactor,
    val dstFactorAlpha: BlendFactor,
)
