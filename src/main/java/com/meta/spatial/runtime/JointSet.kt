/*
 * Which set of body joints body tracking reports; index is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class JointSet(val index: Int) {
  DEFAULT(0),
  FULL_BODY(1),
}
