/*
 * Tracks each controller's pointer interaction and turns ray hits and select-button bits into
 * hover, press and click callbacks on the scene. updateState reads the controller's current state
 * from hitState_, picks one transition from the intersection and the masked buttons, fires the
 * matching Scene callbacks, and stores the new state and, where given, the hovered handle. A click
 * is never reported at release time: releasing while PRESSED moves to FIRE, and onClick fires on
 * the following updateState call, which then returns the controller to IDLE_UP.
 */
package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene

class InputStateMachine() {
  var scene: Scene? = null
  /**
   * One entry per controller entity, so several controllers are tracked independently; each entry
   * holds the state and the handle the controller is engaged with.
   */
  private val hitState_ = HashMap<Entity, InputInfo>()

  fun updateState(
      intersection: HitInfo?,
      controllerEntity: Entity,
      buttons: Int,
      changed: Int,
      selectButtonsMask: Int,
  ) {

    // Runs again only while a transition leaves the state unchanged.
    var reenter = false
    // Inside this do-while, continue jumps to the while (reenter) check rather than skipping it,
    // so a changed state ends the call and an unchanged one runs the when again.
    do {
      reenter = false

      val validButtons = (selectButtonsMask and buttons)
      val validChanged = (selectButtonsMask and changed)
      // Pressed is a level, not an edge: true on every call while any masked button is held.
      val buttonPressed = (validButtons != 0)
      // Released means a masked bit changed and is now clear; for example, mask 1, buttons 0 and
      // changed 1 give validButtons 0, whose inverse ANDed with 1 is 1, so released is true.
      val buttonReleased = (validButtons.inv() and validChanged) != 0

      when (getState(controllerEntity)) {
        HitState.IDLE_DOWN -> {
          if (intersection != null) {
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            reenter = !setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER_PRESSED)
            continue
          }
          if (buttonReleased) {
            reenter = !setState(controllerEntity, HitState.IDLE_UP)
            continue
          }
        }
        HitState.HOVER -> {
          // Cannot be null, because getState just created the entry if it was missing.
          val currentHitInfo = requireNotNull(hitState_[controllerEntity])
          if (intersection == null) {
            scene?.onHoverStop(currentHitInfo.sceneObjectHandle, controllerEntity)
            reenter = !setState(controllerEntity, 0, HitState.IDLE_UP)
            continue
          }
          if (buttonPressed) {
            reenter = !setState(controllerEntity, HitState.PRESSED)
            scene?.onClickDown(intersection, controllerEntity)
            continue
          }
          if (intersection.sceneObjectHandle != currentHitInfo.sceneObjectHandle) {
            scene?.onHoverStop(currentHitInfo.sceneObjectHandle, controllerEntity)
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            // Switching straight from one object to another stays in HOVER, so only the stored
            // handle changes.
            reenter = !setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER)
            continue
          }
        }
        HitState.HOVER_PRESSED -> {
          val currentHitInfo = requireNotNull(hitState_[controllerEntity])
          if (buttonReleased) {
            reenter = !setState(controllerEntity, HitState.HOVER)
            continue
          }
          if (intersection == null) {
            scene?.onHoverStop(currentHitInfo.sceneObjectHandle, controllerEntity)
            reenter = !setState(controllerEntity, HitState.IDLE_DOWN)
          }
        }
        HitState.IDLE_UP -> {
          if (intersection != null) {
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            reenter = !setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER)
            continue
          }
          if (buttonPressed) {
            reenter = !setState(controllerEntity, HitState.IDLE_DOWN)
            continue
          }
        }
        // Reached only on the call after a release in PRESSED; the click goes to whatever is hit
        // now, if anything, and the handle resets to 0.
        HitState.FIRE -> {
          intersection?.let { scene?.onClick(it, controllerEntity) }
          val currentHitInfo = requireNotNull(hitState_[controllerEntity])
          scene?.onHoverStop(currentHitInfo.sceneObjectHandle, controllerEntity)
          setState(controllerEntity, 0, HitState.IDLE_UP)
        }
        HitState.HELD_OUTSIDE -> {
          val currentHitInfo = requireNotNull(hitState_[controllerEntity])
          if (buttonReleased) {
            reenter = !setState(controllerEntity, 0, HitState.IDLE_UP)
            continue
          }
          // Moved back onto initial entity: consider them re-engaged.
          if (intersection != null) {
            // Re-engages only on the same handle stored when the press began; hovering any other
            // object leaves the controller in HELD_OUTSIDE.
            if (intersection.sceneObjectHandle == currentHitInfo.sceneObjectHandle) {
              scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
              reenter = !setState(controllerEntity, HitState.PRESSED)
              continue
            }
          }
        }
        HitState.PRESSED -> {
          val currentHitInfo = requireNotNull(hitState_[controllerEntity])
          if (intersection == null) {
            // Already inside a sceneObject we were holding, now moved away.
            scene?.onHoverStop(currentHitInfo.sceneObjectHandle, controllerEntity)
            reenter = !setState(controllerEntity, HitState.HELD_OUTSIDE)
            continue
          }
          if (buttonReleased) {
            reenter = !setState(controllerEntity, HitState.FIRE)
          }
        }
      }
    } while (reenter)
  }

  private fun getState(controllerEntity: Entity): HitState {
    // First read for a new controller inserts IDLE_UP with handle 0.
    val hitInfo = hitState_.getOrPut(controllerEntity) { InputInfo(0, HitState.IDLE_UP) }
    return hitInfo.state
  }

  /**
   * Keeps the stored handle; returns true only when the state actually changes.
   */
  private fun setState(controllerEntity: Entity, state: HitState): Boolean {
    val hitInfo = hitState_.getOrPut(controllerEntity) { InputInfo(0, HitState.IDLE_UP) }
    val prevState = hitInfo.state
    hitInfo.state = state
    return prevState != state
  }

  /**
   * Also overwrites the stored handle, which later hover and press checks compare against.
   */
  private fun setState(controllerEntity: Entity, sceneObjectHandle: Long, state: HitState): Boolean {
    val hitInfo = hitState_.getOrPut(controllerEntity) { InputInfo(0, HitState.IDLE_UP) }
    val prevState = hitInfo.state
    hitInfo.state = state
    hitInfo.sceneObjectHandle = sceneObjectHandle
    return prevState != state
  }
}
