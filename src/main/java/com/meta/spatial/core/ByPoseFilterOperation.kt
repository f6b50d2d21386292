/*
 * Builds filter nodes over a pose attribute for a shared FilterBuilder. Single-value comparisons
 * act on the component chosen by the byPosition and byOrientation selectors, which set propId and
 * return this so they can be chained before a comparison. Whole-pose equality instead builds its
 * own seven component nodes. Every method adds the number of nodes it created to the builder and
 * makes the node it returns the builder's last created one.
 */
package com.meta.spatial.core

class ByPoseFilterOperation(
  val attrId: Int,
  var propId: Int = 0,
  val filterBuilder: FilterBuilder,
) {

  // Matches the whole pose: one equality node per component, all joined by AND nodes.
  infix fun isEqualTo(value: Pose): ByPoseFilterNode {
    // The components t.x, t.y, t.z, q.w, q.x, q.y and q.z map to propIds 0 to 6, the same ids the
    // selectors below assign. Each node appends its float in that order, so the builder's float
    // list gains seven consecutive entries.
    val tx =
        ByPoseFilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.t.x, 0)
        }
    val ty =
        ByPoseFilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.t.y, 0)
        }
    val tz =
        ByPoseFilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.t.z, 0)
        }
    val qw =
        ByPoseFilterNode(attrId, 3, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.q.w, 0)
        }
    val qx =
        ByPoseFilterNode(attrId, 4, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.q.x, 0)
        }
    val qy =
        ByPoseFilterNode(attrId, 5, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.q.y, 0)
        }
    val qz =
        ByPoseFilterNode(attrId, 6, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value.q.z, 0)
        }
    // AND nodes pass propId 0 and never call withCondition; only their children compare values.
    val n4 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = tx
          right = ty
        }
    val n5 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = tz
          right = qw
        }
    val n6 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = qx
          right = qy
        }
    val n2 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = n4
          right = n5
        }
    val n3 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = n6
          right = qz
        }
    // The finished tree is ((tx AND ty) AND (tz AND qw)) AND ((qx AND qy) AND qz), so all seven
    // components must match.
    val n1 =
        ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
          left = n2
          right = n3
        }
    // Thirteen nodes were built, seven component filters plus six AND nodes, but only the root
    // becomes lastCreated.
    filterBuilder.nodeCount += 13
    filterBuilder.lastCreated = n1
    return n1
  }

  // Selects the pose component that the single-value comparisons below filter on.
  fun byPositionX(): ByPoseFilterOperation {
    // propId stays set on this operation, so it applies to every later comparison made through the
    // same object until another selector changes it; the default 0 is position x.
    this.propId = 0
    return this
  }

  fun byPositionY(): ByPoseFilterOperation {
    this.propId = 1
    return this
  }

  fun byPositionZ(): ByPoseFilterOperation {
    this.propId = 2
    return this
  }

  fun byOrientationW(): ByPoseFilterOperation {
    this.propId = 3
    return this
  }

  fun byOrientationX(): ByPoseFilterOperation {
    this.propId = 4
    return this
  }

  fun byOrientationY(): ByPoseFilterOperation {
    this.propId = 5
    return this
  }

  fun byOrientationZ(): ByPoseFilterOperation {
    this.propId = 6
    return this
  }

  infix fun isEqualTo(value: Float): ByPoseFilterNode {
    val result =
      ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder).apply {
        this.withCondition(value, 0)
      }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  /**
   * For example, byPositionY() greaterThan 1.5f yields one FILTER node with propId 1 and contId 1,
   * whose value sits at the float list's next index.
   */
  infix fun greaterThan(value: Float): ByPoseFilterNode {
    val result =
        ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value, 1)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun lessThan(value: Float): ByPoseFilterNode {
    val result =
        ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value, 2)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun greaterThanOrEqualTo(value: Float): ByPoseFilterNode {
    val result =
        ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value, 3)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  /**
   * Like the other single-value comparisons, this adds one to nodeCount, compared with thirteen
   * for whole-pose equality.
   */
  infix fun lessThanOrEqualTo(value: Float): ByPoseFilterNode {
    val result =
        ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder).apply {
          this.withCondition(value, 4)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }
}
