/*
 * Color blending of a material; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class BlendMode {
  OPAQUE,
  TRANSLUCENT,
  ADDITIVE,
}
