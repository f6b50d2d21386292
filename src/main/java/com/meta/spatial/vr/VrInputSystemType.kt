/*
 * The two ways VRFeature can consume controller input: the Interaction SDK systems, or the
 * simple ray-cast InputSystem.
 */
package com.meta.spatial.vr

enum class VrInputSystemType {
  INTERACTION_SDK,
  SIMPLE_CONTROLLER,
}
