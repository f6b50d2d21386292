/*
 * How the nodes picked out of a glTF asset in a glXF are placed: not given, or at their global
 * (scene) transforms. Parsed from the upper-cased "transform" value.
 */
package com.meta.spatial.toolkit

enum class GLTFTransformType {
  UNDEFINED,
  GLOBAL,
}
