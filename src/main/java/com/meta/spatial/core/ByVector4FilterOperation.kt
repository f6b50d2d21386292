/*
 * Builds filter-tree nodes that compare one Vector4 component attribute, identified by attrId,
 * against constant values, and registers each new node with the shared FilterBuilder. The
 * byX/byY/byZ/byW setters change propId and return the same object, so they must be called before
 * a scalar comparison, which reads propId at call time; without one, propId keeps its constructor
 * value, 0 by default. Every comparison adds the number of nodes it created to
 * filterBuilder.nodeCount and records the returned node as filterBuilder.lastCreated, and these
 * two fields must stay in step with the nodes actually built.
 */
package com.meta.spatial.core

/**
 * Intermediate class used for specifying filter operation on Vector4 component
 */
class ByVector4FilterOperation(
    val attrId: Int,
    var propId: Int = 0,
    val filterBuilder: FilterBuilder
) {

  /**
   * Apply the filter operation: filter.Vector4Property == value
   * Represents it as (filter.Vector4Property.x == value.x && filter.Vector4Property.y == value.y &&
   * filter.Vector4Property.z == value.z && filter.Vector4Property.w == value.w)
   */
  infix fun isEqualTo(value: Vector4): ByVector4FilterNode {
    // The whole-vector overload ignores propId: it always makes one leaf per property index 0 to
    // 3, each with condition code 0, the same code the scalar isEqualTo passes.
    val leftNode1 = ByVector4FilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    leftNode1.withCondition(value.x, 0)

    val rightNode1 = ByVector4FilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    rightNode1.withCondition(value.y, 0)

    val leftNode2 = ByVector4FilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder)
    leftNode2.withCondition(value.z, 0)

    val rightNode2 = ByVector4FilterNode(attrId, 3, FilterNodeType.FILTER, filterBuilder)
    rightNode2.withCondition(value.w, 0)

    // The four leaves are joined as a balanced tree, AND(AND(x, y), AND(z, w)); the AND nodes
    // carry attrId with property index 0.
    val leftChild = ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    leftChild.left = leftNode1
    leftChild.right = rightNode1

    val rightChild = ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    rightChild.left = leftNode2
    rightChild.right = rightNode2

    val resultNode = ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    resultNode.left = leftChild
    resultNode.right = rightChild

    // Seven is four leaves plus three AND nodes; if the tree shape changes, this count must change
    // with it.
    filterBuilder.nodeCount += 7 // Account for all created nodes
    filterBuilder.lastCreated = resultNode
    return resultNode
  }

  /**
   * Update [propId] to be 0. Used for the filtering operation when the component data has type
   * Vector4 and the left-hand side of filtering operation refers to the x property of the component.
   */
  fun byX(): ByVector4FilterOperation {
    // Mutates this instance rather than making a new one, so an operation object reused across
    // comparisons keeps the last selected property.
    this.propId = 0
    return this
  }

  /**
   * Update [propId] to be 1. Used for the filtering operation when the component data has type
   * Vector4 and the left-hand side of filtering operation refers to the y property of the component.
   */
  fun byY(): ByVector4FilterOperation {
    this.propId = 1
    return this
  }

  /**
   * Update [propId] to be 2. Used for the filtering operation when the component data has type
   * Vector4 and the left-hand side of filtering operation refers to the z property of the component.
   */
  fun byZ(): ByVector4FilterOperation {
    this.propId = 2
    return this
  }

  /**
   * Update [propId] to be 3. Used for the filtering operation when the component data has type
   * Vector4 and the left-hand side of filtering operation refers to the w property of the component.
   */
  fun byW(): ByVector4FilterOperation {
    this.propId = 3
    return this
  }

  /**
   * Apply the filter operation: filter.[propId]Property == value
   *
   * @return A filter node representing the fully contructed filter operation
   */
  infix fun isEqualTo(value: Float): ByVector4FilterNode {
    // The five scalar comparisons differ only in the condition code handed to withCondition: 0
    // here, then 1, 2, 3 and 4 in greaterThan, lessThan, greaterThanOrEqualTo and
    // lessThanOrEqualTo.
    val node = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 0)
    filterBuilder.nodeCount += 1 // Account for the created node
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Apply the filter operation: filter.[propId]Property > value
   *
   * @return A filter node representing the fully contructed filter operation
   */
  infix fun greaterThan(value: Float): ByVector4FilterNode {
    val node = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    // Exactly one node is created here, which is why nodeCount grows by one below.
    node.withCondition(value, 1)
    filterBuilder.nodeCount += 1 // Account for the created node
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Apply the filter operation: filter.[propId]Property < value
   *
   * @return A filter node representing the fully contructed filter operation
   */
  infix fun lessThan(value: Float): ByVector4FilterNode {
    val node = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 2)
    filterBuilder.nodeCount += 1 // Account for the created node
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Apply the filter operation: filter.[propId]Property >= value
   *
   * @return A filter node representing the fully contructed filter operation
   */
  infix fun greaterThanOrEqualTo(value: Float): ByVector4FilterNode {
    val node = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 3)
    filterBuilder.nodeCount += 1 // Account for the created node
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Apply the filter operation: filter.[propId]Property <= value
   *
   * @return A filter node representing the fully contructed filter operation
   */
  infix fun lessThanOrEqualTo(value: Float): ByVector4FilterNode {
    val node = ByVector4FilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    node.withCondition(value, 4)
    filterBuilder.nodeCount += 1 // Account for the created node
    filterBuilder.lastCreated = node
    return node
  }
}
