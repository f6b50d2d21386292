/*
 * How a panel's compositor layer blends with what lies behind it.
 */
package com.meta.spatial.runtime

enum class PanelShapeLayerBlendType {
  OPAQUE,
  MASKED,
  ALPHA_BLEND,
}
