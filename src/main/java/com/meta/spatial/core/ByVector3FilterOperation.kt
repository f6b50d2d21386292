/*
 * Builds filter nodes that test an attribute holding a three-component vector, with comparison
 * values appended to the shared builder's float list. A caller can select a component with byX,
 * byY or byZ, and each infix comparison then makes one leaf node for that component, with codes 0
 * to 4 set by which method is called. The whole-vector isEqualTo makes equality leaves for x, y
 * and z and joins them with two AND nodes. Every method updates the builder's node count and sets
 * lastCreated to the node it returns.
 */
package com.meta.spatial.core

class ByVector3FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder,
) {
  /**
   * The x and y leaves go under one AND node, which becomes the left child of the returned AND
   * node whose right child is the z leaf. For (1, 2, 3) with an empty float list, the values get
   * indices 0, 1 and 2.
   */
  infix fun isEqualTo(value: Vector3): ByVector3FilterNode {
    val left =
        ByVector3FilterNode(attrId, 0, filterBuilder = filterBuilder).apply {
          withCondition(value.x, contId = 0)
        }
    val middle =
        ByVector3FilterNode(attrId, 1, filterBuilder = filterBuilder).apply {
          withCondition(value.y, contId = 0)
        }
    val right =
        ByVector3FilterNode(attrId, 2, filterBuilder = filterBuilder).apply {
          withCondition(value.z, contId = 0)
        }
    val leftChild = ByVector3FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    leftChild.left = left
    leftChild.right = middle
    val resultNode = ByVector3FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    resultNode.left = leftChild
    resultNode.right = right
    // Adds five nodes: three leaves and two AND nodes.
    this.filterBuilder.nodeCount += 5
    this.filterBuilder.lastCreated = resultNode
    return resultNode
  }

  fun byX(): ByVector3FilterOperation {
    // The selection persists on this object and applies to later comparisons.
    propId = 0
    return this
  }

  fun byY(): ByVector3FilterOperation {
    propId = 1
    return this
  }

  fun byZ(): ByVector3FilterOperation {
    propId = 2
    return this
  }

  infix fun isEqualTo(value: Float): ByVector3FilterNode {
    val node =
        ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 0)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun greaterThan(value: Float): ByVector3FilterNode {
    val node =
        ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 1)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun lessThan(value: Float): ByVector3FilterNode {
    val node =
        ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 2)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun greaterThanOrEqualTo(value: Float): ByVector3FilterNode {
    val node =
        ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 3)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun lessThanOrEqualTo(value: Float): ByVector3FilterNode {
    val node =
        ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 4)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }
}
