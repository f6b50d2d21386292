/*
 * Quality level of body tracking; index is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class BodyTrackingFidelity(val index: Int) {
  LOW(0),
  HIGH(1),
}
