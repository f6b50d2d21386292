/*
 * Builds a Transform by chaining translation and rotation steps into a binary tree, then folding
 * that tree into one Pose. Each step method creates a leaf TransformStepBuilder and records it as
 * the builder's current step. then() joins two nodes under a new parent and makes that parent the
 * current step. build() folds the current node recursively, combining each left pose with its
 * right pose.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import kotlin.math.cos
import kotlin.math.sin

class TransformBuilder() {
  protected var stepBuilder: TransformStepBuilder? = null

  /**
   * Node of the step tree: leaves hold a value, while inner nodes made by then() hold left and
   * right children and no value; root is the builder whose current step then() updates.
   */
  class TransformStepBuilder(
      var value: Pose? = null,
      var root: TransformBuilder,
      var left: TransformStepBuilder? = null,
      var right: TransformStepBuilder? = null,
  ) {
    fun then(nextStep: TransformStepBuilder): TransformStepBuilder {
      // In a.then(root.rotateY(90f)) the argument runs first and becomes the current step, then
      // this node replaces it, so the builder ends up pointing at the combined node.
      val tStepBuilder = TransformStepBuilder(null, this.root, this, nextStep)
      this.root.stepBuilder = tStepBuilder
      return tStepBuilder
    }

    /**
     * Leaves, and any node missing a child, return value through !!, so a node with no value and
     * fewer than two children throws.
     */
    fun build(): Pose {
      val tleft = left
      val tright = right
      if (tleft == null) {
        return this.value!!
      }
      if (tright == null) {
        return this.value!!
      }
      // Children are built recursively, so a longer chain folds from its deepest node upward.
      val tlPose = tleft.build()
      val trPose = tright.build()

      val ql = tlPose.q
      val tlx = ql.x
      val tly = ql.y
      val tlz = ql.z
      val tlw = ql.w
      val tl = tlPose.t
      val tlx0 = tl.x
      val tly0 = tl.y
      val tlz0 = tl.z

      val qr = trPose.q
      val trx = qr.x
      val tr_y = qr.y
      val trz = qr.z
      val trw = qr.w
      val tr = trPose.t
      val trx0 = tr.x
      val tr_y0 = tr.y
      val trz0 = tr.z
      // Rotate the right translation by the left rotation, then offset by the left translation
      val ix = tlw * trx0 + tly * trz0 - tlz * tr_y0
      val iy = tlw * tr_y0 + tlz * trx0 - tlx * trz0
      val iz = tlw * trz0 + tlx * tr_y0 - tly * trx0
      val iw = -tlx * trx0 - tly * tr_y0 - tlz * trz0

      val x = ix * tlw + iw * (-tlx) + iy * (-tlz) - iz * (-tly) + tlx0
      val y = iy * tlw + iw * (-tly) + iz * (-tlx) - ix * (-tlz) + tly0
      val z = iz * tlw + iw * (-tlz) + ix * (-tly) - iy * (-tlx) + tlz0

      // Combines the left and right rotations into one quaternion from products of their
      // components; neither child pose is modified.
      val qw = -tlx * trx - tly * tr_y - tlz * trz + tlw * trw
      val qx = tlx * trw + tly * trz - tlz * tr_y + tlw * trx
      val qy = -tlx * trz + tly * trw + tlz * trx + tlw * tr_y
      val qz = tlx * tr_y - tly * trx + tlz * trw + tlw * trz
      return Pose(Vector3(x, y, z), Quaternion(qw, qx, qy, qz))
    }
  }

  /**
   * Leaf holding only a translation, with omitted axes left at 0; like the rotation steps, it
   * becomes the builder's current step.
   */
  fun move(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): TransformStepBuilder {
    val tStepBuilder = TransformStepBuilder(Pose(Vector3(x, y, z)), this)
    this.stepBuilder = tStepBuilder
    return tStepBuilder
  }

  /**
   * Each rotation step builds a leaf whose Pose carries only a rotation and, like move(), replaces
   * the current step.
   */
  fun rotateX(angleInDegrees: Float): TransformStepBuilder {
    val tStepBuilder = TransformStepBuilder(Pose(q = rotate_x(angleInDegrees)), this)
    this.stepBuilder = tStepBuilder
    return tStepBuilder
  }

  fun rotateY(angleInDegrees: Float): TransformStepBuilder {
    val tStepBuilder = TransformStepBuilder(Pose(q = rotate_y(angleInDegrees)), this)
    this.stepBuilder = tStepBuilder
    return tStepBuilder
  }

  fun rotateZ(angleInDegrees: Float): TransformStepBuilder {
    val tStepBuilder = TransformStepBuilder(Pose(q = rotate_z(angleInDegrees)), this)
    this.stepBuilder = tStepBuilder
    return tStepBuilder
  }

  /**
   * Only the current step is built, so at least one step call must come first or !! throws;
   * earlier leaves never joined by then() are left out.
   */
  fun build(): Transform {
    val pose = stepBuilder!!.build()
    return Transform(pose)
  }

  /**
   * For example, 180 degrees gives PI and 90 degrees gives PI/2.
   */
  fun degreesToRadians(angleInDegrees: Float): Float {
    return (angleInDegrees * Math.PI / 180.0f).toFloat()
  }

  fun cosDegrees(angleInDegrees: Float): Float {
    val radians = degreesToRadians(angleInDegrees)
    return cos(radians)
  }

  fun sinDegrees(angleInDegrees: Float): Float {
    val radians = degreesToRadians(angleInDegrees)
    return sin(radians)
  }

  /**
   * Uses half the angle: the cosine goes in the first slot and the sine in the second, so 180
   * degrees gives about 0 and 1.
   */
  fun rotate_x(angleInDegrees: Float): Quaternion {
    return Quaternion(
        cosDegrees(angleInDegrees / 2.0f),
        sinDegrees(angleInDegrees / 2.0f),
        0.0f,
        0.0f,
    )
  }

  /**
   * Same half-angle pattern, with the sine in the third slot.
   */
  fun rotate_y(angleInDegrees: Float): Quaternion {
    return Quaternion(
        cosDegrees(angleInDegrees / 2.0f),
        0.0f,
        sinDegrees(angleInDegrees / 2.0f),
        0.0f,
    )
  }

  /**
   * Same half-angle pattern, with the sine in the fourth slot.
   */
  fun rotate_z(angleInDegrees: Float): Quaternion {
    return Quaternion(
        cosDegrees(angleInDegrees / 2.0f),
        0.0f,
        0.0f,
        sinDegrees(angleInDegrees / 2.0f),
    )
  }
}
