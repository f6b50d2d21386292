/*
 * The kind of device behind a Controller entity: a tracked controller or a tracked hand.
 */
package com.meta.spatial.toolkit

enum class ControllerType {
  CONTROLLER,
  HAND,
}
