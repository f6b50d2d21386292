/*
 * Computes poses between entities in a Transform/TransformParent hierarchy. World poses come from
 * walking TransformParent links upward and composing each parent pose with the pose gathered so
 * far. Relative poses are formed as inverse(parent) * child. The scaled variants also multiply
 * positions by each parent's Scale and return the accumulated scale, but only when
 * TickTransformSystem's applyScale flag is set.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * Re-expresses a world-space child pose in the parent entity's local space, using the parent's
 * world pose from getAbsoluteTransform.
 */
fun getRelativePose(
    parent: Entity,
    child: Pose,
): Pose {
  val inverse = getAbsoluteTransform(parent).inverse()
  // inverse * child: rotate and translate the child into the parent's space
  val rotated = inverse.q.times(child.t)
  return Pose(
      Vector3(
          rotated.x + inverse.t.x,
          rotated.y + inverse.t.y,
          rotated.z + inverse.t.z,
      ),
      inverse.q * child.q,
  )
}

/**
 * Example: parent at (1,0,0) with identity rotation, child at (3,0,0): the inverse has t=(-1,0,0),
 * rotated is (3,0,0), and the result is (2,0,0).
 */
fun getRelativePose(
    parent: Pose,
    child: Pose,
): Pose {
  val inverse = parent.inverse()
  val rotated = inverse.q.times(child.t)
  return Pose(
      Vector3(
          rotated.x + inverse.t.x,
          rotated.y + inverse.t.y,
          rotated.z + inverse.t.z,
      ),
      inverse.q * child.q,
  )
}

fun getRelativePose(
    parent: Entity,
    child: Entity,
): Pose {
  // Both sides are resolved to world poses first, so the two entities may sit in unrelated
  // branches of the hierarchy.
  val parentTransform = getAbsoluteTransform(parent)
  val childTransform = getAbsoluteTransform(child)
  return getRelativePose(parentTransform, childTransform)
}

fun reparentChildInWorldCoordinates(
    parent: Entity,
    child: Entity,
) {
  // The relative pose must be computed before TransformParent is set, because
  // getAbsoluteTransform(child) reads the child's current parent chain. The new local Transform
  // keeps the child's world position and rotation unchanged; scale is not considered.
  val relativePose = getRelativePose(parent, child)
  child.setComponent(Transform(relativePose))
  child.setComponent(TransformParent(parent))
}

// Extension form of the function below; callers use both.
@JvmName("absoluteTransformOf")
fun Entity.getAbsoluteTransform(): Pose = getAbsoluteTransform(this)

fun getAbsoluteTransform(entity: Entity): Pose {
  if (entity == Entity.nullEntity()) {
    return Pose()
  }
  val currTransform = entity.getComponent<Transform>()
  var currEntity = entity
  // Each pass replaces the gathered pose with parentPose * gathered, then moves one level up. It
  // stops at the first entity lacking a TransformParent key, or whose parent is the null entity.
  while (true) {
    val cm = requireNotNull(EntityContext.getComponentManager())
    if (!currEntity.dataModel.hasKey(currEntity.id, cm.typeID(TransformParent::class))) {
      break
    }
    val transformParentComponent = currEntity.getComponent<TransformParent>()
    currEntity = transformParentComponent.entity
    if (currEntity == Entity.nullEntity()) {
      break
    }
    val parentTransform = currEntity.getComponent<Transform>()
    val parentPose = parentTransform.transform
    val childPose = currTransform.transform
    // parent * child: accumulate the transform up the hierarchy
    val rotated = parentPose.q.times(childPose.t)
    currTransform.transform =
        Pose(
            Vector3(
                rotated.x + parentPose.t.x,
                rotated.y + parentPose.t.y,
                rotated.z + parentPose.t.z,
            ),
            parentPose.q * childPose.q,
        )
  }
  return currTransform.transform
}

fun getAbsoluteScaledTransform(entity: Entity): Pair<Pose, Vector3> =
    getAbsoluteScaledTransform(entity, isScaleHierarchyApplied())

/**
 * Yields false when there is no system manager or no TickTransformSystem.
 */
fun isScaleHierarchyApplied(): Boolean =
    EntityContext.getSystemManager()?.tryFindSystem<TickTransformSystem>()?.applyScale
        ?: false

fun getAbsoluteScaledTransform(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3> =
    if (applyScale) composeScaledWorldTransform(entity)
    else if (entity == Entity.nullEntity()) {
      Pair(Pose(), Vector3(1f, 1f, 1f))
    } else {
      // Without scale hierarchy, only the entity's own Scale is returned; parent scales are not
      // multiplied in.
      val scale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
      Pair(getAbsoluteTransform(entity), scale)
    }

// Walks up the parent chain, applying each parent's scale to the child's position and
// accumulating the scale along the way.
private fun composeScaledWorldTransform(entity: Entity): Pair<Pose, Vector3> {
  if (entity == Entity.nullEntity()) return Pair(Pose(), Vector3(1f, 1f, 1f))
  var pose = entity.tryGetComponent<Transform>()?.transform ?: Pose()
  var scale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
  var current = entity
  while (true) {
    val parentRef = current.tryGetComponent<TransformParent>() ?: break
    val par = parentRef.entity
    if (par == Entity.nullEntity()) break
    val parentPose = par.tryGetComponent<Transform>()?.transform ?: Pose()
    val parentScaleVec = par.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
    // Example: parent at (1,0,0) with scale 2 and identity rotation, child local t=(0,1,0): the
    // scaled position is (0,2,0) and the new position is (1,2,0).
    val scaledChildPos =
        Vector3(
            parentScaleVec.x * pose.t.x,
            parentScaleVec.y * pose.t.y,
            parentScaleVec.z * pose.t.z,
        )
    val rotatedPos = parentPose.q.times(scaledChildPos)
    val newPos =
        Vector3(
            parentPose.t.x + rotatedPos.x,
            parentPose.t.y + rotatedPos.y,
            parentPose.t.z + rotatedPos.z,
        )
    val newQuat = parentPose.q * pose.q
    pose = Pose(newPos, newQuat)
    scale =
        Vector3(
            parentScaleVec.x * scale.x,
            parentScaleVec.y * scale.y,
            parentScaleVec.z * scale.z,
        )
    current = par
  }
  return Pair(pose, scale)
}
