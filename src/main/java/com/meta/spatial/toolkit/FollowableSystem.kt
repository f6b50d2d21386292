/*
 * Each frame, this moves entities that carry Followable and Transform toward a point offset from a
 * target entity and turns them toward that target. execute skips followers that are inactive, have
 * a null target, or whose target lacks a Transform, and passes the rest to updatePosition.
 * updatePosition builds a goal pose and blends the current pose toward it by a factor from
 * smoothOver that does not depend on frame rate. The only shared state is lastTime, which execute
 * updates after each pass.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import kotlin.math.min
import kotlin.math.pow

/**
 * Represents a system that handles entities with [Followable] and [Transform] components.
 */
class FollowableSystem : SystemBase() {
  private var lastTime = System.currentTimeMillis()

  /**
   * Updates the position of entities based on their follow behavior.
   * This method manages the smooth movement of entities that have the
   * [Followable] and [Transform] components.
   */
  override fun execute() {
    val currentTime = System.currentTimeMillis()
    // Elapsed seconds, capped at 0.1: a 2000 ms stall gives 2.0, which is clamped to 0.1, so a
    // follower does not jump after a pause.
    val dt = min((currentTime - lastTime) / 1000f, 0.1f)
    val q = Query.where { has(Followable.id, Transform.id) }

    for (entity in q.eval()) {
      val followableComp = entity.getComponent<Followable>()

      if (!followableComp.active) {
        // Every exit path recycles the fetched component, both here and at the end of
        // updatePosition.
        followableComp.recycle()
        continue
      }

      if (followableComp.target == Entity.nullEntity()) {
        followableComp.recycle()
        continue
      }

      val target = followableComp.target
      val typeID = requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class)

      // Skip targets without a Transform component
      if (!target.dataModel.hasKey(target.id, typeID)) {
        followableComp.recycle()
        continue
      }

      updatePosition(entity, followableComp, dt)
    }
    lastTime = currentTime
  }

  /**
   * Updates the position and rotation of an entity to follow a target.
   *
   * @param followable The entity that should follow the target.
   * @param followableComp The Followable component of the entity.
   * @param dt The delta time since the last update, used for smooth transitions.
   */
  private fun updatePosition(followable: Entity, followableComp: Followable, dt: Float) {
    val pose = followable.getAbsoluteTransform()
    val targetPose = followableComp.target.getAbsoluteTransform()

    // The unit vector from follower to target is used only for rotation; the offset's rotation is
    // then applied on top of the look rotation.
    val directionVector = (targetPose.t - pose.t).normalize()

    val nextRotation: Quaternion =
        when (followableComp.type) {
          FollowableType.FACE -> {
            val lookRotation = Quaternion.lookRotation(directionVector)
            val tempRotation = followableComp.offset.q.normalize()
            lookRotation.times(tempRotation)
          }
          FollowableType.PIVOT_Y -> {
            val lookRotation = Quaternion.lookRotationAroundY(directionVector)
            val tempRotation = followableComp.offset.q.normalize()
            lookRotation.times(tempRotation)
          }
        }

    // The offset is rotated by the target's orientation, so it stays fixed relative to where the
    // target faces.
    val nextOffset =
        clampYAngle(
            targetPose.q.times(followableComp.offset.t),
            followableComp.minAngle,
            followableComp.maxAngle,
        )

    val destinationVec = targetPose.t + nextOffset
    val distance = pose.t.distanceTo(destinationVec)

    // Adjust position if it's outside of tolerance
    val nextTranslation =
        if (distance > followableComp.tolerance) {
          val difference = destinationVec - pose.t
          // This gives the point tolerance units short of the destination, on the line toward the
          // current position. For example, with distance 5 and tolerance 1, it moves a fifth of
          // the way back from the destination.
          destinationVec + (-difference) * (followableComp.tolerance / distance)
        } else {
          pose.t
        }

    val nextPose = Pose(nextTranslation, nextRotation)

    var r = pose.lerp(nextPose, smoothOver(dt, 0.15f) * followableComp.speed)

    if (followable.dataModel.hasKey(
        followable.id,
        requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class))) {
      val transformParentComponent = followable.getComponent<TransformParent>()
      var p = transformParentComponent.entity.getAbsoluteTransform()
      // Transform holds a parent-relative pose, so the absolute result is expressed in the
      // parent's space.
      p = p.inverse()
      r = p.times(r)
      transformParentComponent.recycle()
    }

    followable.setComponent(Transform(r))
    followableComp.recycle()
  }

  private fun smoothOver(dt: Float, convergenceFraction: Float): Float {
    val smoothTime = 1.0f / 60.0f
    // Computes 1-(1-0.15)^(dt*60). At dt=1/60 this is 0.15. At dt=2/60 it is 0.2775, the same as
    // two 60 Hz steps. At the 0.1 s cap it is about 0.62.
    return 1.0f - (1.0 - convergenceFraction).pow((dt / smoothTime).toDouble()).toFloat()
  }
}
