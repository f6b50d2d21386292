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
import com.meta.spatial.core.Vector3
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

/*
 * Rebuilds a follower's stored offset from where it now sits relative to its target, and bounds a
 * vector's pitch above and below the horizon. resetFollowable reads the Followable component and
 * stops when the target is missing or has no Transform. Otherwise it expresses the follower's
 * absolute position in the target's frame, scales that direction to the old offset length, and
 * passes it through clampYAngle before writing the component back. Every exit path recycles the
 * component it fetched.
 */
/**
 * Resets the follower's offset from where it currently is relative to its target:
 * <br /> 1. Read the absolute transforms of the `Followable` entity and of its target.
 * <br /> 2. Compute the pose of the `Followable` entity relative to the target.
 * <br /> 3. Keep the length of the old offset, take the new direction and clamp its pitch.
 *
 * The offset keeps its previous rotation. Nothing happens if the target is the null entity or has no
 * Transform.
 *
 * @param isActive Whether the follower should resume following or not.
 */
fun resetFollowable(followable: com.meta.spatial.core.Entity, isActive: Boolean = true) {
  val followableComp = followable.getComponent<Followable>()
  if (followableComp.target == Entity.nullEntity()) {
    // The component is recycled on this early return and on the one below, as well as at the end.
    followableComp.recycle()
    return
  }
  val targetEntity = followableComp.target
  val transformTypeID =
      requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class)
  // The data model is queried directly, so a target without a Transform is never passed to
  // getAbsoluteTransform.
  if (!targetEntity.dataModel.hasKey(targetEntity.id, transformTypeID)) {
    followableComp.recycle()
    return
  }
  // active is set only after both checks pass, so an early return leaves it unchanged.
  followableComp.active = isActive

  val followableTrans = followable.getAbsoluteTransform()
  val targetTransform = followableComp.target.getAbsoluteTransform()
  val inverse = targetTransform.inverse()
  // Multiplying by the target's inverse puts the follower's pose in the target's local frame, and
  // only the unit direction of that position is kept.
  val newT = (inverse * followableTrans).t.normalize()

  val offsetLength = followableComp.offset.t.length()
  // For example, an old offset length of 2 and a new direction of (0, 0, 1) give (0, 0, 2).
  val conserveLength = newT * offsetLength

  followableComp.offset = Pose(clampYAngle(conserveLength, followableComp.minAngle, followableComp.maxAngle), followableComp.offset.q)
  followable.setComponent(followableComp)
  followableComp.recycle()
}

/**
 * Transforms vector so that it cannot extend outside the cone defined by minAngleDegrees and maxAngleDegrees.
 *
 * @param vector the vector to be clamped
 * @param minAngleDegrees the minimum angle below the horizon for the vector
 * @param maxAngleDegrees the maximum angle above the horizon for the vector
 * @return the clamped vector
 */
fun clampYAngle(vector: Vector3, minAngleDegrees: Float, maxAngleDegrees: Float): Vector3 {
  val vecLength = vector.length()
  // A zero vector has no pitch, and returning here avoids dividing by zero in asin.
  if (vecLength == 0f) {
    return Vector3(0f, 0f, 0f)
  }

  // 1. Calculate the current pitch angle of the vector
  val currentPitchRad = kotlin.math.asin(vector.y / vecLength)

  // 2. Convert degrees to radians for clamping
  val minPitchRad = Math.toRadians(minAngleDegrees.toDouble()).toFloat()
  val maxPitchRad = Math.toRadians(maxAngleDegrees.toDouble()).toFloat()

  // 3. Clamp the pitch angle
  val clampedPitchRad = maxOf(minPitchRad, minOf(maxPitchRad, currentPitchRad))

  // 4. Calculate the new vector components based on the clamped pitch
  // The length of the new vector is the same as the original
  val newY = vecLength * kotlin.math.sin(clampedPitchRad)

  // The length of the horizontal component changes based on the new pitch
  val newLengthH = vecLength * kotlin.math.cos(clampedPitchRad)

  // Maintain the original direction within the XZ plane
  val horizontalAngle = kotlin.math.atan2(vector.z, vector.x)

  // A purely vertical vector gives atan2(0, 0) = 0. For example, (0, 2, 0) clamped to ±30° becomes
  // about (1.732, 1, 0), pointing along +X.
  val newX = newLengthH * kotlin.math.cos(horizontalAngle)
  val newZ = newLengthH * kotlin.math.sin(horizontalAngle)

  return Vector3(newX, newY, newZ)
}
