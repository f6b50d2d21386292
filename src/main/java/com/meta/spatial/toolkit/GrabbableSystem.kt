/*
 * Lets controllers carry entities that have Grabbable and Transform. Each Grabbable entity's scene
 * object gets an input listener once; pressing a trigger or grip on it starts a grab by that
 * controller, keeping the entity's pose relative to the controller. Each execute moves every held
 * entity with its controller (its height kept between minHeight and maxHeight, and turned to face
 * the viewer for FACE), and ends the grab once the controller holds no trigger or grip any more.
 * isGrabbed is written on the component when a grab starts and ends.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject

class GrabbableSystem : SystemBase() {
  private val grabButtons =
      ButtonBits.ButtonTriggerL or
          ButtonBits.ButtonTriggerR or
          ButtonBits.ButtonSqueezeL or
          ButtonBits.ButtonSqueezeR

  private class Grab(val controller: Entity, val offset: Pose)

  private val listened = HashSet<Entity>()
  private val grabs = HashMap<Entity, Grab>()

  override fun execute() {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    for (entity in Query.where { has(Grabbable.id, Transform.id) }.eval()) {
      if (entity in listened) continue
      val future = sceneObjectSystem.getSceneObject(entity) ?: continue
      listened.add(entity)
      future.thenAccept { it.addInputListener(listenerFor(entity)) }
    }

    val it = grabs.iterator()
    while (it.hasNext()) {
      val (entity, grab) = it.next()
      val controller = grab.controller.tryGetComponent<Controller>()
      val held = controller != null && (controller.buttonState and grabButtons) != 0
      controller?.recycle()
      if (!held || !entity.hasComponent<Grabbable>()) {
        it.remove()
        setGrabbed(entity, false)
        continue
      }
      move(entity, grab)
    }
  }

  private fun listenerFor(entity: Entity) =
      object : InputListener {
        override fun onInput(
            receiver: SceneObject,
            hitInfo: HitInfo,
            sourceOfInput: Entity,
            changed: Int,
            buttonState: Int,
            downTime: Long,
        ): Boolean {
          if ((changed and buttonState and grabButtons) == 0 || entity in grabs) return false
          val grabbable = entity.tryGetComponent<Grabbable>() ?: return false
          val enabled = grabbable.enabled
          grabbable.recycle()
          if (!enabled) return false
          val controllerPose = sourceOfInput.getComponent<Transform>().transform
          grabs[entity] = Grab(sourceOfInput, controllerPose.inverse() * entity.getAbsoluteTransform())
          setGrabbed(entity, true)
          return true
        }
      }

  private fun move(entity: Entity, grab: Grab) {
    val grabbable = entity.getComponent<Grabbable>()
    val carried = grab.controller.getComponent<Transform>().transform * grab.offset
    val t = carried.t
    val position = Vector3(t.x, t.y.coerceIn(grabbable.minHeight, grabbable.maxHeight), t.z)
    val rotation =
        when (grabbable.type) {
          GrabbableType.FACE -> Quaternion.lookRotation((position - getScene().getViewerPose().t).normalize())
        }
    grabbable.recycle()
    var pose = Pose(position, rotation)
    val parent = entity.tryGetComponent<TransformParent>()
    if (parent != null) {
      // Transform is relative to the parent, so the world pose is taken into its frame.
      pose = parent.entity.getAbsoluteTransform().inverse() * pose
      parent.recycle()
    }
    entity.setComponent(Transform(pose))
  }

  private fun setGrabbed(entity: Entity, grabbed: Boolean) {
    val grabbable = entity.tryGetComponent<Grabbable>() ?: return
    grabbable.isGrabbed = grabbed
    entity.setComponent(grabbable)
    grabbable.recycle()
  }

  override fun delete(entity: Entity) {
    listened.remove(entity)
    grabs.remove(entity)
  }
}
