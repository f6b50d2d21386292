/*
 * Which faces of a mesh a material draws; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class MaterialSidedness {
  FRONT_SIDED,
  BACK_SIDED,
  DOUBLE_SIDED,
}
