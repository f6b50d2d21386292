/*
 * Turns a comparison against a long attribute into a single filter node. Each infix method builds
 * a ByLongFilterNode for the attribute and stores the value and comparison id through
 * withCondition. It then adds one to the shared builder's node count and makes the node the
 * builder's last created one. The builder is mutated by every call, so whichever call runs last
 * decides lastCreated.
 */
package com.meta.spatial.core

// Comparison ids: 0 equal, 1 greater, 2 less, 3 greater or equal, 4 less or equal.
class ByLongFilterOperation(
  val attrId: Int,
  val filterBuilder: FilterBuilder,
) {

  /**
   * Comparison id 0; the other four methods differ only in the id they pass to withCondition.
   */
  infix fun isEqualTo(value: Long): ByLongFilterNode {
    val result =
      ByLongFilterNode(attrId, filterBuilder).apply { this.withCondition(value, 0) }
    // Counting happens after the condition is attached, so the counted node already holds its
    // value.
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun greaterThan(value: Long): ByLongFilterNode {
    val result =
        ByLongFilterNode(attrId, filterBuilder).apply {
          this.withCondition(value, 1)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun lessThan(value: Long): ByLongFilterNode {
    val result =
        ByLongFilterNode(attrId, filterBuilder).apply {
          this.withCondition(value, 2)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun greaterThanOrEqualTo(value: Long): ByLongFilterNode {
    val result =
        ByLongFilterNode(attrId, filterBuilder).apply {
          this.withCondition(value, 3)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }

  infix fun lessThanOrEqualTo(value: Long): ByLongFilterNode {
    val result =
        ByLongFilterNode(attrId, filterBuilder).apply {
          this.withCondition(value, 4)
        }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }
}
