/*
 * Whether a material writes depth; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class DepthWrite {
  ENABLE,
  DISABLE,
}
