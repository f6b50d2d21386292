/*
 * Stand-in for the headset's two tracked controllers, as the engine reports them when
 * SpatialInterface.tickControllers runs (ShadowSpatialInterface.nativeTickControllers). On the
 * first tick in a data model each controller becomes an entity with an active Controller, a
 * Transform and an AvatarAttachment ("left_controller", "right_controller"). Every tick then
 * writes the buttons and pose the start or a test has set, with changedButtons holding the bits
 * that differ from the previous tick, as the device would.
 */
package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform

object HeadsetControllers {
  class Hand(val attachment: String, var pose: Pose) {
    /** ButtonBits held down now. */
    var buttons = 0
    var entity: Entity? = null
      internal set
  }

  /** Held at hip height either side of the viewer, pointing along +z. */
  val left = Hand("left_controller", Pose(Vector3(-0.2f, 1.1f, 0.3f)))
  val right = Hand("right_controller", Pose(Vector3(0.2f, 1.1f, 0.3f)))

  fun tick() {
    val dataModel = EntityContext.getDataModel() ?: return
    for (hand in listOf(left, right)) {
      if (hand.entity?.dataModel !== dataModel) {
        hand.entity =
            Entity.create(
                listOf(Controller(isActive = true), Transform(hand.pose), AvatarAttachment(hand.attachment)))
      }
      val entity = hand.entity!!
      val controller = entity.getComponent<Controller>()
      controller.changedButtons = controller.buttonState xor hand.buttons
      controller.buttonState = hand.buttons
      entity.setComponents(listOf(controller, Transform(hand.pose)))
    }
  }
}
