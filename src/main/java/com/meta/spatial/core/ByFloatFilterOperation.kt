/*
 * Creates float comparison filter nodes for one component attribute. Each method builds a
 * ByFloatFilterNode with a condition code. It then increments the shared builder's nodeCount and
 * stores the node as lastCreated, so the builder reflects the most recent call.
 */
package com.meta.spatial.core

/**
 * Represents a filter operation on a float component. These can be accessed using
 * [Query.filter] with a float component + [FilterBuilder].
 * @property isEqualTo matches a float value against a float component in a query.
 * @property greaterThan matches a float value against a float component in a query.
 * @property lessThan matches a float value against a float component in a query.
 * @property greaterThanOrEqualTo matches a float value against a float component in a query.
 * @property lessThanOrEqualTo matches a float value against a float component in a query.
 * @see [Query]
 * @see [Query.filter]
 * @see [FilterBuilder]
 */
class ByFloatFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  // Condition codes: 0 equals, 1 greater than, 2 less than, 3 greater or equal, 4 less or equal
  fun isEqualTo(value: Float, epsilon: Float = 1E-5f): ByFloatFilterNode {
    // Equality passes an epsilon tolerance, 1E-5f by default, to withCondition along with the
    // value and code 0.
    val node = ByFloatFilterNode(attrId, filterBuilder).apply { withCondition(value, 0, epsilon) }
    // Every method repeats these two builder updates after building its node, which keeps
    // nodeCount in step with the nodes created.
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Strict comparisons pass only the value and a code, with no epsilon argument.
   */
  fun greaterThan(value: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder).apply { withCondition(value, 1) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  fun lessThan(value: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder).apply { withCondition(value, 2) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  /**
   * Inclusive comparisons take the same 1E-5f default tolerance as equality, passing code 3 here
   * and code 4 in lessThanOrEqualTo.
   */
  fun greaterThanOrEqualTo(value: Float, epsilon: Float = 1E-5f): ByFloatFilterNode {
    val node =
        ByFloatFilterNode(attrId, filterBuilder).apply { withCondition(value, 3, epsilon) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }

  fun lessThanOrEqualTo(value: Float, epsilon: Float = 1E-5f): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder).apply { withCondition(value, 4, epsilon) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
