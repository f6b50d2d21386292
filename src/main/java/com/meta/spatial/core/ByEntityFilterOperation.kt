/*
 * Builds an equality filter node for an entity component by matching on the entity's id. It then
 * adds to the shared builder's node count and stores the node as lastCreated.
 */
package com.meta.spatial.core

/**
 * Represents a filter operation on an entity component. These can be accessed using
 * [Query.filter] with an entity component + [FilterBuilder].
 * @property isEqualTo matches an entity value against an entity component in a query.
 * @see [Query]
 * @see [Query.filter]
 * @see [FilterBuilder]
 */
class ByEntityFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  /**
   * Only value.id reaches the node, so two Entity objects with the same id produce identical
   * filters.
   */
  fun isEqualTo(value: Entity): ByEntityAttributeFilterNode {
    // condition 0 is equality
    val node = ByEntityAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value.id, 0) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = node
    return node
  }
}
