/*
 * How a pointer source hovers and actuates. Each behavior's ordinal picks its flag bit in a
 * pointer event's pointerType (4 shifted by the ordinal), so the order is part of the native
 * contract.
 */
package com.meta.spatial.isdk

enum class InteractionEventSourceBehavior {
  COLLIDER_HOVER_CONTACT_ACTUATE,
  COLLIDER_HOVER_SIGNAL_ACTUATE,
  FAR_FIELD_HOVER_SIGNAL_ACTUATE,
  SIGNAL_HOVER_SIGNAL_ACTUATE,
  IMPLICIT_HOVER_SIGNAL_ACTUATE,
}
