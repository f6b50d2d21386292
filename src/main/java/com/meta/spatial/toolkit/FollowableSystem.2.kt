/*
 * Rebuilds a follower's stored offset from where it now sits relative to its target, and bounds a
 * vector's pitch above and below the horizon. resetFollowable reads the Followable component and
 * stops when the target is missing or has no Transform. Otherwise it expresses the follower's
 * absolute position in the target's frame, scales that direction to the old offset length, and
 * passes it through clampYAngle before writing the component back. Every exit path recycles the
 * component it fetched.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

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
