/*
 * Per-channel RGBA scale and bias a compositor applies to a layer's colors.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Vector4

data class LayerColorScaleBias(val scale: Vector4, val bias: Vector4)
