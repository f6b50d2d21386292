/*
 * Value type of a custom shader attribute; the ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class SceneMaterialDataType {
  Vector4,
}
