/*
 * Builds filter nodes that test an attribute holding a two-component vector, with every comparison
 * value appended to the shared builder's float list. A caller picks a component with byX or byY
 * and then applies an infix comparison, which makes one leaf node on that component. The
 * whole-vector isEqualTo instead joins an x leaf and a y leaf under an AND node. Every method adds
 * its new nodes to the builder's count and records the returned node as lastCreated.
 */
package com.meta.spatial.core

class ByVector2FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder,
) {
  /**
   * For (1, 2) with an empty float list, the x leaf stores index 0 and the y leaf index 1, and
   * three nodes are counted.
   */
  infix fun isEqualTo(value: Vector2): ByVector2FilterNode {
    val left =
        ByVector2FilterNode(attrId, 0, filterBuilder = filterBuilder).apply {
          withCondition(value.x, 0)
        }
    val right =
        ByVector2FilterNode(attrId, 1, filterBuilder = filterBuilder).apply {
          withCondition(value.y, 0)
        }
    val andNode = ByVector2FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    andNode.left = left
    andNode.right = right
    this.filterBuilder.nodeCount += 3
    this.filterBuilder.lastCreated = andNode
    return andNode
  }

  fun byX(): ByVector2FilterOperation {
    // The chosen component stays on this object for every later comparison until it is changed;
    // without a call, propId is 0, the x component.
    propId = 0
    return this
  }

  fun byY(): ByVector2FilterOperation {
    propId = 1
    return this
  }

  /**
   * Passes comparison code 0, the same code the vector isEqualTo gives each leaf.
   */
  infix fun isEqualTo(value: Float): ByVector2FilterNode {
    val node =
        ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 0)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun greaterThan(value: Float): ByVector2FilterNode {
    val node =
        ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 1)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun lessThan(value: Float): ByVector2FilterNode {
    val node =
        ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 2)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun greaterThanOrEqualTo(value: Float): ByVector2FilterNode {
    val node =
        ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 3)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }

  infix fun lessThanOrEqualTo(value: Float): ByVector2FilterNode {
    val node =
        ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply {
          withCondition(value, 4)
        }
    filterBuilder.nodeCount += 1
    this.filterBuilder.lastCreated = node
    return node
  }
}
