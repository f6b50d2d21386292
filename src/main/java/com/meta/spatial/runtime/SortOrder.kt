/*
 * Render queue a material is drawn in; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class SortOrder {
  PREPROCESS,
  OPAQUE,
  MASKED,
  TRANSLUCENT,
}
