/*
 * Creates int comparison filter nodes for one component attribute, the same node type the boolean
 * and enum operations reuse. Each method builds a ByIntFilterNode with a condition code. It then
 * increments the shared builder's nodeCount, stores the node as lastCreated and returns it.
 */
package com.meta.spatial.core

/**
 * Represents a filter operation on an int component. These can be accessed using [Query.filter]
 * with an int component + [FilterBuilder].
 * @property isEqualTo matches an int value against an int component in a query.
 * @property greaterThan matches int values greater than the passed in value.
 * @property lessThan matches int values less than the passed in value.
 * @property greaterThanOrEqualTo matches int values greater than or equal to the passed in value.
 * @property lessThanOrEqualTo matches int values less than or equal to the passed in value.
 * @see [Query]
 * @see [Query.filter]
 * @see [FilterBuilder]
 */
class ByIntFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {

  /** Equals */
  fun isEqualTo(value: Int): ByIntFilterNode {
    // Code 0 is equality. The methods below use 1 for greater than, 2 for less than, 3 for greater
    // or equal and 4 for less or equal, the same codes the float operation uses.
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /** Greater than */
  fun greaterThan(value: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 1) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /** Less than */
  fun lessThan(value: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 2) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /** Greater than or Equal to condition */
  fun greaterThanOrEqualTo(value: Int): ByIntFilterNode {
    val node =
        ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 3) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /** Less than or Equal to condition */
  fun lessThanOrEqualTo(value: Int): ByIntFilterNode {
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 4) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
