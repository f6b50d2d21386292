/*
 * Starts a map-attribute key filter: containsKey builds one key node, counts it on the shared
 * builder and makes it the builder's last created node.
 */
package com.meta.spatial.core

class ByMapFilterOperation<KeyType, ValueType>(
  val attrId: Int,
  val filterBuilder: FilterBuilder,
) {
  // 5 is the contains-key comparison id.
  fun containsKey(key: KeyType): ByMapFilterNode<KeyType, ValueType> {
    val result =
      ByMapFilterNode<KeyType, ValueType>(attrId, filterBuilder).apply {
        this.withConditionKey(key, 5)
      }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = result
    return result
  }
}
