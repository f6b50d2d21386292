/*
 * Creates string comparison filter nodes for one attribute. Each method builds a
 * ByStringFilterNode and hands the value to withCondition with its own fixed condition code. It
 * then raises the shared FilterBuilder's nodeCount and records the node as lastCreated. Every call
 * makes exactly one node, so the counter rises by one per comparison.
 */
package com.meta.spatial.core

/** Builder class for string operations */
class ByStringFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  fun isEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 0)
    // nodeCount is shared by every operation on this builder, so skipping this increment would
    // leave the count below the number of nodes actually made.
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThan(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 1)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThan(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 2)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThanOrEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 3)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThanOrEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 4)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  /**
   * Passes its own code rather than the one isEqualTo uses, so the two yield different nodes even
   * for the same value.
   */
  fun isEqualToCaseInsensitive(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 5)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun contains(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 6)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun startsWith(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 7)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }

  fun endsWith(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 8)
    filterBuilder.nodeCount++
    filterBuilder.lastCreated = n
    return n
  }
}
