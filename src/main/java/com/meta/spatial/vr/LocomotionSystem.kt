/*
 * Drives teleport and snap-turn locomotion each frame from the local player's hand controllers.
 * Each execute checks the right hand and then the left, as locomotionControls allows, and stops at
 * the first hand that reports it is in use. Every true entry in the input-consumed map is then
 * cleared. The locomoteState field picks the work to do: from None it starts a move or a rotation,
 * while moving it runs the arc raycast and cursor, and while rotating it turns the view when a
 * side direction is released. Callers set a hand's flag with setControllerInputResult before an
 * execute to block that hand from starting locomotion, and the flag lasts only until that execute
 * ends.
 */
package com.meta.spatial.vr

import android.graphics.Color
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkSystem
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform

// The file contains a system for VR locomotion using teleportation.
// Our locomotion implementation uses five states.
// None - idle
// MovingLeftHand - Portal is active using the Left hand
// MovingRightHand - Portal is active using the Right hand
// Rotating - Left or Right controller is rotating the view
// Disabled - locomotion is switched off
enum class LocomoteState {
  None,
  MovingLeftHand,
  MovingRightHand,
  Rotating,
  /**
   * Only enableLocomotion(true) leaves this state, because evalHandState does nothing while it is
   * set.
   */
  Disabled
}

/** LocomotionControls LeftAndRight - Enables Input from both Left/Right Hand Controllers. */

enum class LocomotionControls {
    LeftAndRight,
    Right,
    Left,
}

/**
 * By default only the right controller is read; canCallbacksConsumeLeftRightInput decides whether
 * a hand's consumed flag also blocks rotation, and the flag always blocks teleport.
 */
class LocomotionSystem(
    val locomotionControls: LocomotionControls = LocomotionControls.Right,
    val canCallbacksConsumeLeftRightInput: Boolean = true,
) : SystemBase() {
  /**
   * Writing this field directly skips setState, which all of the class's own transitions go
   * through.
   */
  public var locomoteState: LocomoteState = LocomoteState.None
  /**
   * The cursor is created by moveState on the first valid hit while the stick is held. It is
   * destroyed when the teleport ends or locomotion is disabled, but cursorMesh is kept for reuse.
   */
  public var cursor: SceneObject? = null
  public var cursorMesh: SceneMesh? = null
  /**
   * The sound is loaded on first access, which is the first teleport that lands on a valid
   * surface.
   */
  val warpSound = lazy { SceneAudioAsset.loadLocalFile("data/common/audio/teleport.ogg") }
  /**
   * Flags are keyed by hand entity, and a missing entry reads as false.
   */
  private val controllerInputResultMap: MutableMap<Entity, Boolean> = mutableMapOf()

  public fun areControllersInUse(): Boolean =
      this.locomoteState != LocomoteState.None && this.locomoteState != LocomoteState.Disabled

  public fun getControllerInputResult(entity: Entity): Boolean =
      this.controllerInputResultMap[entity] ?: false

  public fun setControllerInputResult(entity: Entity, value: Boolean) {
    this.controllerInputResultMap[entity] = value
  }

  /**
   * With LeftAndRight, a right hand that is mid-move returns true, so the left hand is not
   * evaluated in that frame.
   */
  override fun execute() {
    // Left and Right Hand Checking Support
    if ((this.locomotionControls == LocomotionControls.LeftAndRight ||
        this.locomotionControls == LocomotionControls.Right)) {
        if (this.evalHandState(LocomotionControls.Right)) {
            this.resetControllerInputResult()
            return
        }
    }
    if ((this.locomotionControls == LocomotionControls.LeftAndRight ||
        this.locomotionControls == LocomotionControls.Left)) {
        if (this.evalHandState(LocomotionControls.Left)) {
            this.resetControllerInputResult()
            return
        }
    }
    // The flags are cleared on every path, so a flag set between frames affects exactly one
    // execute.
    this.resetControllerInputResult()
  }

  /**
   * Returns true when this hand starts locomotion, or continues it in a way that should stop the
   * other hand from being checked.
   */
  private fun evalHandState(locoControlCheck: LocomotionControls): Boolean {
    // Find the player's body, if it exists
    val playerBody =
        systemManager
            .tryFindSystem<PlayerBodyAttachmentSystem>()
            ?.tryGetLocalPlayerAvatarBody()

    // Each AvatarBody Entity represents a hand
    val handEntity = if (locoControlCheck == LocomotionControls.Right) {
        playerBody?.rightHand
    } else {
        playerBody?.leftHand
    }
    // The body object is recycled after its hand entities are read, but the entity handles
    // themselves stay usable.
    playerBody?.recycle()
    // if avatar isn't available yet, then bail
    if (handEntity == null || handEntity == Entity.nullEntity()) {
      return false
    }

    // Only an idle state can start locomotion, and a teleport takes precedence over a rotation
    // when both inputs are present.
    if (this.locomoteState == LocomoteState.None) {
      // Read the controller attached to this hand
      val controller = tryReadController(handEntity)
      controller ?: return false
      val moveLeft =
          (locoControlCheck == LocomotionControls.Left &&
              controller.isPressed(ButtonBits.ButtonThumbLU) &&
              !this.getControllerInputResult(handEntity))
      val moveRight =
          (locoControlCheck == LocomotionControls.Right &&
              controller.isPressed(ButtonBits.ButtonThumbRU) &&
              !this.getControllerInputResult(handEntity))
      // Rotation also needs canRotate, so with canCallbacksConsumeLeftRightInput false, a consumed
      // flag does not stop a turn.
      val rotating =
          this.canRotate(handEntity) && isLeftRightButtonPressed(locoControlCheck, controller)
      controller.recycle()

      if (moveLeft) {
        setState(LocomoteState.MovingLeftHand)
        return true
      }

      if (moveRight) {
        setState(LocomoteState.MovingRightHand)
        return true
      }

      if (rotating) {
        setState(LocomoteState.Rotating)
        return true
      }
    } else if (
        (this.locomoteState == LocomoteState.MovingRightHand && locoControlCheck == LocomotionControls.Right) ||
        (this.locomoteState == LocomoteState.MovingLeftHand && locoControlCheck == LocomotionControls.Left)) {
      // Only the hand that started the move continues it. The other hand falls through to return
      // false.
      return this.moveState(handEntity)
    } else if (this.locomoteState == LocomoteState.Rotating) {
        // this is just a suggested rotating state
        // you can choose how rotation locomotion is used in your app.
        return this.rotatingState(handEntity, locoControlCheck)
    } else if (this.locomoteState == LocomoteState.Disabled) {
      // skip
    }
    return false
  }

  /**
   * Evaluates to true when the hand is not flagged, or when callbacks are not allowed to consume
   * left/right input.
   */
  private fun canRotate(hand: Entity): Boolean =
      !this.getControllerInputResult(hand) || !canCallbacksConsumeLeftRightInput

  /**
   * Each side passes its two horizontal thumb directions to isPressed as one combined bit mask.
   */
  private fun isLeftRightButtonPressed(
      locoControlCheck: LocomotionControls,
          controller: Controller
  ): Boolean =
      ((locoControlCheck == LocomotionControls.Right &&
          controller.isPressed(ButtonBits.ButtonThumbRR or ButtonBits.ButtonThumbRL)) ||
          (locoControlCheck == LocomotionControls.Left &&
              controller.isPressed(ButtonBits.ButtonThumbLR or ButtonBits.ButtonThumbLL)))

  /**
   * Only true entries are rewritten, so keys stay in the map and keep reading false afterward.
   */
  private fun resetControllerInputResult() {
      for ((key, value) in this.controllerInputResultMap) {
          if (value) {
              this.controllerInputResultMap[key] = false
          }
      }
  }

  private fun setState(newState: LocomoteState) {
    this.locomoteState = newState
    // add your state init and setup work here...
  }

  /**
   * The turn happens on release, not on press. Left gives -45 and right gives +45, and the value
   * is passed as the second argument of updateViewOrigin. The method returns false while waiting,
   * so the other hand is still checked.
   */
  private fun rotatingState(hand: Entity, consideredLocoControls: LocomotionControls): Boolean {
    val controller = tryReadController(hand)
    if (controller == null) {
        return false
    }

    val rotate =
          if (consideredLocoControls == LocomotionControls.Right &&
              controller.isReleased(ButtonBits.ButtonThumbRL)
          ) {
            -45f
          } else if (consideredLocoControls == LocomotionControls.Left &&
              controller.isReleased(ButtonBits.ButtonThumbLL)
          ) {
            -45f
          } else if (consideredLocoControls == LocomotionControls.Right &&
              controller.isReleased(ButtonBits.ButtonThumbRR)
          ) {
            45f
          } else if (consideredLocoControls == LocomotionControls.Left &&
              controller.isReleased(ButtonBits.ButtonThumbLR)
          ) {
            45f
          } else {
            0f
          }
      controller.recycle()

      if (rotate != 0f) {
          this.getScene().updateViewOrigin(0f, rotate)
          // One release gives exactly one 45-degree step, and then the state returns to idle.
          setState(LocomoteState.None)
          return true
      }

      return false
  }

  //
  // In move state, we find a point on a solid surface to "jump" the player to based on a raycast in
  // the direction
  // that the controller is pointing.
  //
  private fun moveState(hand: Entity): Boolean {
    val controller = tryReadController(hand)
    if (controller == null) {
        return false
    }

    // Check if Left/Right Controller Thumb Buttons are down
    var controllerIsInUse = controller.isDown(ButtonBits.ButtonThumbRU or ButtonBits.ButtonThumbLU)

    // Get the wrist position (palm) to origin the locomotion raycast
    val pose = hand.getComponent<Transform>()
    // Transforming the zero vector gives the hand's world position.
    val rayOrigin = pose.transform * Vector3(0f, 0f, 0f)

    // Get the wrist component to determine the forward normal (direction which wrist is pointing)
    val rayNormal = pose.transform.q * Vector3(0f, 0f, kPointerVelocity)

    // This value is used for the purpose of grading locomotion intersections
    // If it's less than 45degrees, then nothing is intersected.
    val minWalkableNormalY = 0.707f

    // Raycast point with physics
    val castResult =
        this.getScene().rayArcIntersect(
            rayOrigin,
            rayNormal,
            Vector3(0f, -9.8f, 0f),
            32,
            if (controllerIsInUse) Color.valueOf(0.9f, 0.9f, 1f, 0.9f)
            else Color.valueOf(0.0f, 0.0f, 0.0f, 0.0f))

    val locomotionEntity = castResult?.entity
    var locomotionHit =
        run {
          if (castResult != null && locomotionEntity != null) {
            // A hit counts only when the entity has a SupportsLocomotion component in its data
            // model.
            val supportsLocomotion =
                requireNotNull(EntityContext.getComponentManager())
                    .typeID(SupportsLocomotion::class)
                    .let { typeID ->
                      locomotionEntity.dataModel.hasKey(locomotionEntity.id, typeID)
                    }
            if (supportsLocomotion) {
              // Check the normal, the grade must be greater than 45 degrees (minWalkableNormalY)
              val normal = castResult.normal
              if (normal.y > minWalkableNormalY) {
                if (controllerIsInUse) {
                  if (this.cursorMesh == null) {
                    this.cursorMesh =
                        SceneMesh("data/common/locomotion_cursor.glb", "")
                  }
                  if (this.cursor == null) {
                    this.cursor = SceneObject(getScene(), cursorMesh!!, "cursor")
                  }
                  this.cursor?.setIsVisible(true)
                  // we store our position - you can use whatever state you want to here.
                  this.cursor?.setPosition(
                      castResult.point.x,
                      castResult.point.y + 0.005f,
                      castResult.point.z)
                }
                // The hit is returned even when the stick is no longer down, which lets the
                // release frame still teleport.
                return@run castResult
              }
            }
          }

          // Every rejected or missing hit hides the cursor.
          this.cursor?.setIsVisible(false)

          null
        }

    // Check if Left/Right Controller Thumb Buttons are released
    val controllerButtonUp = controller.isReleased(ButtonBits.ButtonThumbRU or ButtonBits.ButtonThumbLU)

    controller.recycle()
    pose.recycle()

    // On release, the view jumps to the hit point if there is one. The cursor is destroyed, the
    // state resets, and true is returned so execute skips the other hand.
    if (controllerButtonUp) {
      if (locomotionHit != null) {
          getScene().playSound(warpSound.value, 0.5f)
          getScene().setViewOrigin(locomotionHit.point.x, locomotionHit.point.y, locomotionHit.point.z)
      }
      this.cursor?.destroy()
      this.cursor = null
      setState(LocomoteState.None)
      controllerIsInUse = true
    }

    // indicate whether the controller is still being used for locomotion
    return controllerIsInUse
  }

  /**
   * Enabling resets to None from any state, and disabling also removes any live cursor.
   */
  fun enableLocomotion(enabled: Boolean) {
    if (enabled) {
      setState(LocomoteState.None)
    } else {
      this.cursor?.destroy()
      this.cursor = null
      setState(LocomoteState.Disabled)
    }
  }

  /**
   * A null result means the hand has no Controller component or it could not be read, and callers
   * then return false.
   */
  private fun tryReadController(hand: Entity): Controller? {
      if (!requireNotNull(EntityContext.getComponentManager()).typeID(Controller::class)
          .let { typeID -> hand.dataModel.hasKey(hand.id, typeID) }) {
          return null
      }

      try {
          return hand.getComponent<Controller>()
      } catch (e: GetComponentException) {
          Log.w(TAG, "Skipping locomotion: Controller for hand ${hand.id} is partially populated", e)
      }

      return null
  }

  /**
   * IsdkSystem and InputSystem are declared in separate dependency sets, each with a false flag.
   */
  override fun getDependencies(): SystemDependencies =
      SystemDependencies(
          mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
          mutableSetOf(
              SystemDependencyConfig(InputSystem::class, false),
          ))

  companion object {
    private const val TAG = "LocomotionSystem"

    // Speed of pointer raycast
    private const val kPointerVelocity = 7.5f
  }
}
