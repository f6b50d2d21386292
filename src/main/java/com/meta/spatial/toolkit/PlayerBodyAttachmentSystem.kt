/*
 * Keeps one locally player-controlled avatar body entity and points its head, hand and root slots
 * at local attachment entities. Each execute first creates that avatar entity if it is missing. It
 * then handles entities with an AvatarAttachment whose attachment or controller changed, keeping
 * only local ones whose controller is active. The attachment type picks the slot, and the avatar
 * is written back only when that slot actually changes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class PlayerBodyAttachmentSystem : SystemBase() {
  /**
   * Null until the first execute, so tryGetLocalPlayerAvatarBody returns null before then.
   */
  private var localPlayerAvatar_: Entity? = null

  fun tryGetLocalPlayerAvatarBody(): AvatarBody? {
    return localPlayerAvatar_?.getComponent<AvatarBody>()
  }

  override fun execute() {
    if (localPlayerAvatar_ == null) {
      localPlayerAvatar_ =
          Entity.create(listOf(Transform(), AvatarBody().apply { isPlayerControlled = true }))
    }
    for (e in
        Query.where {
              has(AvatarAttachment.id) and changed(AvatarAttachment.id, Controller.id)
            }
            .eval()
            .filter {
              // Entities without a Controller component count as active
              it.isLocal() && (it.tryGetComponent<Controller>()?.isActive ?: true)
            }) {
      val avatar: AvatarBody = localPlayerAvatar_!!.getComponent()
      // Type strings not listed below are ignored.
      when (e.getComponent<AvatarAttachment>().type) {
        "head" -> {
          if (avatar.head != e) {
            avatar.head = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
        "left_hand" -> {
          if (avatar.leftHand != e) {
            avatar.leftHand = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
        "right_hand" -> {
          if (avatar.rightHand != e) {
            avatar.rightHand = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
        "left_controller" -> {
          // Controllers share the hand slots, so whichever matching entity comes later in the
          // query results wins.
          if (avatar.leftHand != e) {
            avatar.leftHand = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
        "right_controller" -> {
          if (avatar.rightHand != e) {
            avatar.rightHand = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
        "root" -> {
          if (avatar.root != e) {
            avatar.root = e
            localPlayerAvatar_!!.setComponent(avatar)
          }
        }
      }
    }
  }
}
