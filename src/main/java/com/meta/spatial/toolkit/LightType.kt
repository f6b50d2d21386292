/*
 * The kind of scene light a Light or ProjectionLight component makes.
 */
package com.meta.spatial.toolkit

enum class LightType {
  POINT,
  SPOT,
}
