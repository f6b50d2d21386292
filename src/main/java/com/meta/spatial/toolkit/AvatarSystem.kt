/*
 * Gives locally owned avatar attachments a visible shape by creating a child entity for each one,
 * and keeps controller and hand visibility in line with two user toggles. Each execute runs three
 * passes in a fixed order. First, changed attachments get a new child, and the old child recorded
 * in createdUserEntities_ is replaced. Second, Visible is synced on controller shapes and on local
 * controller and hand entities. Third, battery indicator materials are patched on controller
 * shapes whose scene object has loaded. The setters raise dirty_, so the next execute rescans
 * every Controller entity instead of only the changed ones.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.SortOrder

/** Creates sub-entities for the Body that give them some shape and appearance */
class AvatarSystem : SystemBase() {

  /**
   * Holds null until the first check, then keeps the cached answer.
   */
  private var useNewControllerTransform: Boolean? = null

  private fun shouldUseNewControllerTransform(): Boolean {
    if (useNewControllerTransform == null) {
      // If there is no scene yet, the comparison gives false, and that false is cached and never
      // checked again.
      useNewControllerTransform = (getScene()?.getRuntimeName() == GraphicsRuntimeName.MHE)
    }
    // The fallback is never used after the assignment above; it only satisfies the nullable type.
    return useNewControllerTransform ?: false
  }

  /**
   * The offset of the left controller mesh from its attachment depends on the cached runtime
   * check.
   */
  private fun getLeftControllerTransform(): Transform {
    return if (shouldUseNewControllerTransform()) {
      Transform(
          Pose(Vector3(-0.006f, -0.03f, -0.04f), Quaternion(62.0f, 174.0f, 0.0f))
      )
    } else {
      Transform(
          Pose(Vector3(0.0f, -0.025f, -0.1f), Quaternion(55.0f, 180.0f, 0.0f))
      )
    }
  }

  /**
   * In the first branch this mirrors the left pose by flipping the x offset and the sign of the
   * second angle; the other branch is the same as the left.
   */
  private fun getRightControllerTransform(): Transform {
    return if (shouldUseNewControllerTransform()) {
      Transform(
          Pose(Vector3(0.006f, -0.03f, -0.04f), Quaternion(62.0f, -174.0f, 0.0f))
      )
    } else {
      Transform(
          Pose(Vector3(0.0f, -0.025f, -0.1f), Quaternion(55.0f, 180.0f, 0.0f))
      )
    }
  }

  // maps from entity with AvatarAttachment to the Mesh body generated for the entity
  private val createdUserEntities_ = HashMap<Entity, Entity>()

  // Controller shapes whose battery indicator material still has to be adjusted once their
  // scene object is available
  private val controllersToFix_ = HashSet<Entity>()
  private var showControllers_ = true
  private var showHands_ = true
  /**
   * Starts as true, so the first execute scans every Controller entity.
   */
  private var dirty_ = true

  override fun execute() {
    for (entity in Query.where { changed(AvatarAttachment.id) }.eval()) {
      if (!entity.isLocal()) {
        continue
      }
      val attachment = entity.getComponent<AvatarAttachment>()
      if (attachment.type == "eye_gaze") {
        // do not create body for eye_gaze
        attachment.recycle()
        continue
      }
      // The child is created before its type is checked, so an unknown type still gets a child
      // that has only a parent and a name.
      val user = Entity.create(listOf(TransformParent(entity), Named(attachment.type)))
      // Destroying the earlier child means a repeated change replaces the shape instead of
      // stacking a second one.
      createdUserEntities_[entity]?.destroy()
      createdUserEntities_[entity] = user
      when (attachment.type) {
        "left_controller" -> {
          user.setComponents(
              listOf(
                  getLeftControllerTransform(),
                  Mesh(Uri.parse("gfx:///model_fb/controller/left"), MeshCollision.NoCollision),
              )
          )
          val c = entity.tryGetComponent<Controller>()
          // Visible is set only when the attachment also has a Controller; the sync loop below
          // updates only shapes that already have a Visible.
          c?.let { user.setComponent(Visible(c.isActive && showControllers_)) }
          // The mesh materials are not loaded yet, so the shape is queued for the material pass.
          controllersToFix_.add(user)
        }
        "right_controller" -> {
          user.setComponents(
              listOf(
                  getRightControllerTransform(),
                  Mesh(Uri.parse("gfx:///model_fb/controller/right"), MeshCollision.NoCollision),
              )
          )
          val c = entity.tryGetComponent<Controller>()
          c?.let { user.setComponent(Visible(c.isActive && showControllers_)) }
          controllersToFix_.add(user)
        }
        "body" ->
            user.setComponents(
                listOf(
                    Transform(),
                    Mesh(Uri.parse("mesh://box"), MeshCollision.NoCollision),
                    Box(Vector3(-0.15f, -0.5f, -0.08f), Vector3(0.15f, 0.0f, 0.08f)),
                    CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                )
            )
        "head" ->
            user.setComponents(
                listOf(
                    Transform(),
                    Mesh(Uri.parse("mesh://box"), MeshCollision.NoCollision),
                    Box(Vector3(-0.075f, -0.01f, -0.055f), Vector3(0.075f, 0.18f, 0.055f)),
                    CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                )
            )
      }
      attachment.recycle()
    }

    val q =
        if (dirty_) {
          Query.where { has(Controller.id) }
        } else {
          Query.where { changed(Controller.id) }
        }

    val iter = q.eval()
    for (entity in iter) {
      val controller = entity.getComponent<Controller>()
      val user = createdUserEntities_[entity]
      // This runs for remote entities too, because it comes before the isLocal check.
      if (user?.tryGetComponent<Visible>() != null) {
        user.setComponent(Visible(controller.isActive && showControllers_))
      }
      if (!entity.isLocal()) {
        continue
      }
      val attachment = entity.tryGetComponent<AvatarAttachment>() ?: continue
      val current_visibility = entity.tryGetComponent<Visible>()?.isVisible
      val new_visibility =
          when (attachment.type) {
            "left_controller" -> showControllers_
            "right_controller" -> showControllers_
            "left_hand" -> showHands_
            "right_hand" -> showHands_
            else -> continue
          }
      // A missing Visible reads as null, so the entity always gets one on its first pass.
      if (current_visibility != new_visibility) {
        entity.setComponent(Visible(new_visibility))
      }
    }
    // Cleared only after a full scan, so a toggle made between frames is still applied.
    dirty_ = false

    if (controllersToFix_.isNotEmpty()) {
      val removeEntities = mutableListOf<Entity>()
      for (e in controllersToFix_) {
        // getNow(null) returns null while the scene object is still loading; the entity then stays
        // queued and is tried again on the next execute.
        val so =
            systemManager.findSystem<SceneObjectSystem>().getSceneObject(e)?.getNow(null)
                ?: continue
        val mesh = so.mesh
        val materials = so.materials
        if (mesh != null && materials != null) {
          for (i in 0 until materials.size) {
            val name = mesh.getMaterialName(i)
            if (name.contains("batteryIndicator", ignoreCase = true)) {
              // runCatching stops a failing material call from ending the loop or the frame.
              runCatching {
                materials[i].sortOrder = SortOrder.MASKED
                // set alpha to 1.0
                materials[i].setAttribute("alphaParams", Vector4(1.0f, 1.0f, 0.0f, 0.0f))
                // set albedo to 0
                materials[i].setAttribute("albedoFactor", Vector4(0.0f, 0.0f, 0.0f, 0.0f))
              }
            }
          }
        }
        // The entity is dequeued once its scene object exists, even if it had no mesh, no
        // materials, or no matching material.
        removeEntities.add(e)
      }
      // Removal waits until the loop ends, because removing from the set while iterating it would
      // throw ConcurrentModificationException.
      removeEntities.forEach { e -> controllersToFix_.remove(e) }
    }
  }

  override fun delete(entity: Entity) {
    val user = createdUserEntities_.remove(entity)
    if (user != null) {
      // Only the bookkeeping is dropped here; this method does not destroy the child entity.
      controllersToFix_.remove(user)
    }
  }

  fun setShowControllers(showControllers: Boolean = true) {
    // For example, if dirty_ is false, showControllers_ is true and the new value is false, dirty_
    // becomes true. Passing the same value leaves dirty_ unchanged, and a pending true is never
    // cleared here.
    dirty_ = dirty_ || showControllers_ != showControllers
    showControllers_ = showControllers
  }

  fun setShowHands(showHands: Boolean = true) {
    dirty_ = dirty_ || showHands_ != showHands
    showHands_ = showHands
  }

  fun getShowControllers(): Boolean {
    return showControllers_
  }

  fun getShowHands(): Boolean {
    return showHands_
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(PlayerBodyAttachmentSystem::class, false)),
        mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class, false)),
    )
  }
}
