/*
 * Turns glTF node JSON into engine transform data and keeps a GLXFNode's entity in step when that
 * JSON is reloaded. Node JSON carries either a 16-value "matrix" or separate translation, rotation
 * and scale arrays, and both shapes are read by createGLXFNodeTransform and
 * createTransformComponents. Every pose bound for an entity passes through
 * accountForHandednessDifference first. reloadGLXFNodeTransformOnNode builds a transform from the
 * new JSON and compares it with the node's stored GLXFNodeTransform, and it writes Transform,
 * Scale and node.transform only when the two differ. resetTransformParent repoints an entity's
 * TransformParent from one entity to another.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility functions for handling transforms during GLXFManager node reloading.
 * These functions reuse existing SpatialJSONUtils and ECS methods where possible.
 */
object GLXFManagerTransformUtils {

  /**
   * Creates transform components for an entity based on the node JSON.
   * Reuses SpatialJSONUtils.JSONArrayToVector3OrDefault and SpatialJSONUtils.JSONArrayToQuaternionOrDefault.
   *
   * @param nodeJson The new node JSON data
   * @return List of transform components to apply
   */
  fun createTransformComponents(nodeJson: JSONObject): List<ComponentBase> {
    // Always ends with exactly two entries, a Transform followed by a Scale, whichever branch
    // runs.
    val components = mutableListOf<ComponentBase>()

    // A "matrix" key wins even when translation, rotation or scale arrays are also present.
    if (nodeJson.has("matrix")) {
      // Handle matrix transform by decomposing it
      val matrixArray = nodeJson.getJSONArray("matrix")
      val matrix = parseGltfMatrix(matrixArray)
      val (pose, scale) = matrix.decompose()

      // Apply handedness difference
      accountForHandednessDifference(pose)

      components.add(Transform(pose))
      components.add(Scale(scale))
    } else {
      // Handle individual TRS components
      val translation = SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation = SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      // Absent arrays make optJSONArray return null, so the helpers' defaults apply, and scale
      // falls back to Vector3(1f); for example, a node with only "translation": [1, 2, 3] gets
      // unit scale.
      val scale = SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))

      val pose = Pose(translation, rotation)

      // Apply the handedness difference fix
      accountForHandednessDifference(pose)

      components.add(Transform(pose))
      components.add(Scale(scale))
    }

    return components
  }

  /**
   * Creates a GLXFNodeTransform from the node JSON data.
   * Reuses existing SpatialJSONUtils methods.
   */
  fun createGLXFNodeTransform(nodeJson: JSONObject): GLXFNodeTransform {
    // Unlike createTransformComponents, no handedness flip is applied here, so the result holds
    // the values as read from the JSON, which is what isTransformDifferent compares.
    return if (nodeJson.has("matrix")) {
      val matrixArray = nodeJson.getJSONArray("matrix")
      val matrix = parseGltfMatrix(matrixArray)
      GLXFNodeTransform(matrix = matrix)
    } else {
      val translation = SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation = SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      val scale = SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))

      val pose = Pose(translation, rotation)
      GLXFNodeTransform(pose = pose, scale = scale)
    }
  }

  /**
   * Reloads the GLXFNodeTransform on the node. This function updates both the ECS Transform/Scale components
   * and the custom GLXFNodeTransform object.
   *
   * @param node The GLXFNode to receive the transform
   * @param newNode The node JSON that will be used to decompose the matrix TRS structure and apply the transform
   */
  suspend fun reloadGLXFNodeTransformOnNode(node: GLXFNode, newNode: JSONObject) {
    // Skips every component write when the JSON describes the same transform the node already
    // holds.
    if (isTransformDifferent(node, newNode)) {
      val newNodeTransform = createGLXFNodeTransform(newNode)

      // The GLXFNodeTransform init guarantees that a null matrix means pose and scale are both
      // non-null, which is what makes the !! below hold.
      if (newNodeTransform.matrix != null) {
        val (pose, scale) = newNodeTransform.matrix.decompose()
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(scale))
      } else {
        val pose = newNodeTransform.pose!!
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(newNodeTransform.scale!!))
      }

      // Stored after the components are written, so the next reload compares against this
      // transform.
      node.transform = newNodeTransform
    }
  }

  /**
   * Updates TransformParent components to maintain glTF hierarchy relationships during node reloading.
   *
   * @param currEntity The entity whose TransformParent needs updating
   * @param oldParent The old parent entity to replace
   * @param newParent The new parent entity
   */
  fun resetTransformParent(currEntity: Entity, oldParent: Entity, newParent: Entity) {
    // requireNotNull throws IllegalArgumentException if no component manager is available.
    val compMan = requireNotNull(EntityContext.getComponentManager())
    val compId = compMan.typeID(TransformParent::class)

    val pool = currEntity.dataModel.getOrCreatePool(TransformParent::class)
    // Reads the entity's current TransformParent, if it has one, through a borrowed pool slot; the
    // cast yields null when it has none.
    var transParent = currEntity.tryReadIntoComponent(pool.borrow(currEntity.id), compId)

    if (transParent == null) {
      // A missing TransformParent is seeded with oldParent so the check below matches and the
      // entity ends up parented to newParent.
      transParent = TransformParent(oldParent)
    }

    // Update the TransformParent entity if it matches the old parent
    if (transParent.entity == oldParent) {
      transParent.entity = newParent
      currEntity.setComponent(transParent)
    }

    // Runs on every path, whether or not setComponent was called.
    transParent.recycle()
  }

  /**
   * Checks if the transform of a GLXFNode differs from the transform described in the new node JSON.
   *
   * @param node The GLXFNode transform to compare against
   * @param newNode The node JSON that will be used to decompose the matrix TRS structure and compare against the transform
   * @return True if the transforms are different, indicating the node should be reloaded
   */
  private fun isTransformDifferent(node: GLXFNode, newNode: JSONObject): Boolean {
    val nodeTransform = node.transform
    val newTransform = createGLXFNodeTransform(newNode)

    // Uses the data-class equals of GLXFNodeTransform, so a matrix-form transform never equals a
    // pose-and-scale form, even if both describe the same placement.
    return nodeTransform != newTransform
  }

  /**
   * Applies the handedness difference fix by mirroring the X axis of the pose.
   */
  private fun accountForHandednessDifference(pose: Pose) {
    // Mutates the given pose in place: it negates translation X and the quaternion's X and W, and
    // leaves Y and Z untouched.
    pose.t.x = -pose.t.x
    pose.q.x = -pose.q.x
    pose.q.w = -pose.q.w
  }

  /**
   * Parses a glTF matrix array into a Matrix44.
   * glTF uses column-major order, so we need to transpose it.
   * Reuses existing SpatialJSONUtils.JSONArrayToFloatArray.
   */
  private fun parseGltfMatrix(matrixArray: JSONArray): Matrix44 {
    // Values 0–2, 4–6 and 8–10 fill the upper 3x3 in that order, values 12–14 become the fourth
    // entry of rows 0–2, and values 3, 7, 11 and 15 are never read.
    val matrixData = SpatialJSONUtils.JSONArrayToFloatArray(matrixArray)

    // Any other length, such as a 12-value array, throws before a Matrix44 is built.
    if (matrixData.size != 16) {
      throw IllegalArgumentException("glTF matrix must have exactly 16 elements, got ${matrixData.size}")
    }

    // Translation comes from elements 12-14; the last row is fixed to 0, 0, 0, 1
    return Matrix44(
        matrixData[0], matrixData[1], matrixData[2], matrixData[12],   // Row 0
        matrixData[4], matrixData[5], matrixData[6], matrixData[13],   // Row 1
        matrixData[8], matrixData[9], matrixData[10], matrixData[14],  // Row 2
        0f, 0f, 0f, 1f  // Row 3
    )
  }
}
