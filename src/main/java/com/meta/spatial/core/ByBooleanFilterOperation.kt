/*
 * Turns a boolean equality test into an int filter node, encoding true as 1 and false as 0. It
 * then records the node on the shared filter builder.
 */
package com.meta.spatial.core

/**
 * Represents a filter operation on a boolean component. These can be accessed using [Query.filter]
 * with a boolean component + [FilterBuilder].
 * @property isEqualTo matches a boolean value against a boolean component in a query.
 * @see [Query]
 * @see [Query.filter]
 * @see [FilterBuilder]
 */
class ByBooleanFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {

  fun isEqualTo(boolValue: Boolean): ByIntFilterNode {
    // Booleans are matched as ints, so isEqualTo(true) builds a node that compares against 1.
    val value = if (boolValue) 1 else 0
    // condition 0 is equality
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
