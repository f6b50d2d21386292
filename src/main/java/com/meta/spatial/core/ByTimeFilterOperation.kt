/*
 * Creates time comparison filter nodes over Long values for one attribute. Each method builds a
 * ByTimeAttributeFilterNode, passes the value with a condition code from 0 to 4, adds one to the
 * shared builder's nodeCount and stores the node as lastCreated.
 */
package com.meta.spatial.core

/** Builder class for time operations */
class ByTimeFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  fun isEqualTo(value: Long): ByTimeAttributeFilterNode {
    val n = ByTimeAttributeFilterNode(attrId, filterBuilder)
    n.withCondition(value, 0)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThan(value: Long): ByTimeAttributeFilterNode {
    val n = ByTimeAttributeFilterNode(attrId, filterBuilder)
    n.withCondition(value, 1)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThan(value: Long): ByTimeAttributeFilterNode {
    val n = ByTimeAttributeFilterNode(attrId, filterBuilder)
    n.withCondition(value, 2)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
    val n = ByTimeAttributeFilterNode(attrId, filterBuilder)
    n.withCondition(value, 3)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  /**
   * The returned node stays in lastCreated until the next operation on the same builder replaces
   * it.
   */
  fun lessThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
    val n = ByTimeAttributeFilterNode(attrId, filterBuilder)
    n.withCondition(value, 4)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }
}
