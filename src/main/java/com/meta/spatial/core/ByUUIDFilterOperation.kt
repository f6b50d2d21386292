/*
 * Expresses UUID equality as an AND node over two child filters, one for the most significant bits
 * and one for the least.
 */
package com.meta.spatial.core

import java.util.UUID

class ByUUIDFilterOperation(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {

  fun isEqualTo(value: UUID): ByUUIDFilterNode {
    val n = ByUUIDFilterNode(attrId, FilterNodeType.AND, filterBuilder)
    n.left = ByUUIDFilterNode(attrId, filterBuilder = n.filterBuilder)
    n.right = ByUUIDFilterNode(attrId, filterBuilder = n.filterBuilder)
    // Both children must already be attached, since these calls throw when left or right is null.
    n.setMsb(value.mostSignificantBits)
    n.setLsb(value.leastSignificantBits)
    filterBuilder.nodeCount += 3
    filterBuilder.lastCreated = n
    return n
  }
}
