/*
 * Tracking space the scene's coordinates are expressed in; space is the OpenXR reference space type
 * the engine receives.
 */
package com.meta.spatial.runtime

enum class ReferenceSpace(val space: Int) {
  LOCAL(2),
  STAGE(3),
  LOCAL_FLOOR(1000426000),
}
