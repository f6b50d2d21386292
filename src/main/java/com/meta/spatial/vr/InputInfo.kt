/*
 * Per-controller record of InputStateMachine: the pointer state of the controller and the handle
 * of the scene object it is engaged with (0 for none).
 */
package com.meta.spatial.vr

enum class HitState {
  IDLE_UP,
  IDLE_DOWN,
  HOVER,
  HOVER_PRESSED,
  PRESSED,
  FIRE,
  HELD_OUTSIDE,
}

class InputInfo(var sceneObjectHandle: Long, var state: HitState)
