/*
 * Builds an equality filter node for an enum component by storing the enum's ordinal in an int
 * node. It then records the node on the shared filter builder.
 */
package com.meta.spatial.core

/**
 * Represents a filter operation on an enum component. These can be accessed using
 * [Query.filter] with an enum component + [FilterBuilder].
 * @property isEqualTo matches an enum value against an enum component in a query.
 * @see [Query]
 * @see [Query.filter]
 * @see [FilterBuilder]
 */
class ByEnumFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  fun isEqualTo(enumValue: Enum<*>): ByIntFilterNode {
    // Ordinals follow declaration order, so reordering an enum's constants changes which stored
    // values a filter matches.
    val value = enumValue.ordinal
    // condition 0 is equality
    val node = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
