/*
 * Plays short controller vibrations when a panel handle is hovered, selected or released, picking
 * the hand from the type string of the input source's AvatarAttachment component. Each public
 * method resolves the hand through getHandFromController. It returns without effect when neither
 * controller type matches. Otherwise it passes one fixed amplitude, duration and frequency set to
 * SpatialInterface.applyHapticFeedback. The grab method takes the same arguments but has an empty
 * body. No state is kept between calls, so the methods may be called in any order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.toolkit.AvatarAttachment

/** Haptics feedback utility for panel handle interactions.
  *
  * This object provides haptic feedback for various interaction states such as hover, grab, release,
  * and select events. It automatically determines which hand (left or right) is associated with the
  * input source and applies the appropriate haptic feedback to that controller.
  *
  * Haptic feedback is only applied to controllers, not hand tracking interactions.
  */
internal object IsdkPanelHandleHaptics {

  // Haptic feedback constants
  private const val HAPTIC_HOVER_AMPLITUDE = 0.1f
  private const val HAPTIC_HOVER_DURATION_NS = 10_000_000L // 10ms
  private const val HAPTIC_HOVER_FREQUENCY = 200f // Hz

  /**
   * Select is the strongest and longest pulse: amplitude 0.45 for 30 ms, against 0.1 for 10 ms on
   * hover.
   */
  private const val HAPTIC_SELECT_AMPLITUDE = 0.45f
  private const val HAPTIC_SELECT_DURATION_NS = 30_000_000L // 30ms
  private const val HAPTIC_SELECT_FREQUENCY = 200f // Hz

  /**
   * Release has the lowest amplitude, 0.075, but lasts 1 ms longer than hover; all three pulses
   * share 200 Hz.
   */
  private const val HAPTIC_RELEASE_AMPLITUDE = 0.075f
  private const val HAPTIC_RELEASE_DURATION_NS = 11_000_000L // 11ms
  private const val HAPTIC_RELEASE_FREQUENCY = 200f // Hz

  /** Checks if an input source entity represents a left controller.
    *
    * @param controllerEntity The input source entity to check
    * @return true if the controller is a left controller, false otherwise
    */
  private fun isLeftController(controllerEntity: Entity): Boolean {
    // requireNotNull throws IllegalArgumentException when no component manager is available, so
    // this check fails loudly instead of returning false.
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeId = cm.typeID(AvatarAttachment::class)
    val avatarAttachmentPool = controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class)
    // The component borrowed from the pool and the AvatarAttachment type ID together tell
    // tryReadIntoComponent which component data to read.
    val borrowedAttachment = avatarAttachmentPool.borrow(controllerEntity.id)
    val avatarAttachment =
        controllerEntity.tryReadIntoComponent<AvatarAttachment>(borrowedAttachment, typeId)
    // With no readable AvatarAttachment the ?. yields null, which never equals the string, so the
    // result is false.
    return avatarAttachment?.type == "left_controller"
  }

  /** Checks if an input source entity represents a right controller.
    *
    * @param controllerEntity The input source entity to check
    * @return true if the controller is a right controller, false otherwise
    */
  private fun isRightController(controllerEntity: Entity): Boolean {
    // Same lookup as isLeftController; only the compared type string differs.
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeId = cm.typeID(AvatarAttachment::class)
    val avatarAttachmentPool = controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class)
    val borrowedAttachment = avatarAttachmentPool.borrow(controllerEntity.id)
    val avatarAttachment =
        controllerEntity.tryReadIntoComponent<AvatarAttachment>(borrowedAttachment, typeId)
    return avatarAttachment?.type == "right_controller"
  }

  /** Gets the hand associated with a controller entity.
    *
    * @param inputSource The input source entity from an interaction payload
    * @return The associated Hand (LEFT or RIGHT) if this is a controller, or null for hand tracking
    */
  private fun getHandFromController(inputSource: Entity): Hand? {
    // Left is tested first, so a right controller has its component read twice; a missing
    // component or any other type string maps to null.
    return when {
      isLeftController(inputSource) -> Hand.LEFT
      isRightController(inputSource) -> Hand.RIGHT
      else -> null
    }
  }

  /** Applies light haptic feedback for hover state.
    *
    * @param spatialInterface The SpatialInterface to apply haptics through
    * @param inputSource The input source entity from the hover payload
    */
  fun playHoverHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // A null hand stops here, so input that is not a left or right controller never reaches
    // applyHapticFeedback.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_HOVER_AMPLITUDE,
        HAPTIC_HOVER_DURATION_NS,
        HAPTIC_HOVER_FREQUENCY,
    )
  }

  /** Handles haptic feedback for grab state.
    *
    * Currently disabled - no haptic feedback is applied on grab.
    *
    * @param spatialInterface The SpatialInterface to apply haptics through
    * @param inputSource The input source entity from the select payload
    */
  fun playGrabHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {}

  /** Applies light haptic feedback for release state.
    *
    * @param spatialInterface The SpatialInterface to apply haptics through
    * @param inputSource The input source entity from the release payload
    */
  fun playReleaseHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // Same hand resolution and early return as hover, with the release amplitude, duration and
    // frequency.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_RELEASE_AMPLITUDE,
        HAPTIC_RELEASE_DURATION_NS,
        HAPTIC_RELEASE_FREQUENCY,
    )
  }

  /** Applies haptic feedback for select state.
    *
    * @param spatialInterface The SpatialInterface to apply haptics through
    * @param inputSource The input source entity from the select payload
    */
  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    // Same hand resolution and early return as hover, with the select amplitude, duration and
    // frequency.
    val hand = getHandFromController(inputSource) ?: return
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_SELECT_AMPLITUDE,
        HAPTIC_SELECT_DURATION_NS,
        HAPTIC_SELECT_FREQUENCY,
    )
  }
}
