/*
 * Use of the headset's environment depth: off, depth texture only, or occlusion of virtual content.
 */
package com.meta.spatial.runtime

enum class EnvironmentDepthMode {
  OFF,
  TEXTURE_ONLY,
  OCCLUSION,
}
