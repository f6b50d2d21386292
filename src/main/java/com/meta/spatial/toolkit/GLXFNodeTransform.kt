/*
 * Holds a glTF node transform in exactly one of two shapes, a matrix alone or a pose paired with a
 * scale, and rejects any other mix at construction. As a data class, its equals compares all three
 * fields, and the reload code uses that comparison to detect changes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * Stores transform data for GLXF nodes. This class is used to directly load in glTF transform data.
 *
 * @property pose Stores rotation and translation. Must be defined if and only if scale is also defined
 * @property scale Scale data. Must be defined if and only if pose is also defined
 * @property matrix 4x4 matrix representation using Matrix44. Can be defined alone without pose or scale.
 */
data class GLXFNodeTransform(
    val pose: Pose? = null,
    val scale: Vector3? = null,
    val matrix: Matrix44? = null
) {
  /**
   * Each failed require throws IllegalArgumentException; for example, GLXFNodeTransform() fails
   * the first check in the else branch, and GLXFNodeTransform(pose = p) fails the second.
   */
  init {
    if (matrix != null) {
      // If matrix is defined, pose and scale must be null
      require(
          pose == null && scale == null) {
            "When matrix is defined, both pose and scale must be null"
          }
    } else {
      // If matrix is null, both pose and scale must be defined together
      require(pose != null || scale != null) {
        "Either matrix must be defined or both pose and scale must be defined"
      }
      require(pose != null && scale != null) {
        "When either pose or scale is defined, the other must be defined as well. Matrix must be null if pose and scale are defined"
      }
    }
  }
}
