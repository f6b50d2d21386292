/*
 * The geometry a panel is drawn on: a flat quad, a cylinder section, or a full or half sphere.
 */
package com.meta.spatial.runtime

enum class PanelShapeType {
  QUAD,
  CYLINDER,
  EQUIRECT,
  EQUIRECT180,
}
