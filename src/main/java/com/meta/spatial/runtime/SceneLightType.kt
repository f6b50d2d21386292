/*
 * Kind of a scene light; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class SceneLightType {
  Point,
  Spot,
}
