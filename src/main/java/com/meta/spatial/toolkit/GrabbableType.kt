/*
 * How a grabbed entity is turned while it is carried: FACE keeps it facing the viewer.
 */
package com.meta.spatial.toolkit

enum class GrabbableType {
  FACE,
}
