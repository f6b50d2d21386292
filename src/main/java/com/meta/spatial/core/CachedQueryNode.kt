/*
 * The component tree of a cached query: entities that have all of some components, and the two
 * ways of joining trees.
 */
package com.meta.spatial.core

sealed class CachedQueryNode {
  class Has(val componentIds: IntArray) : CachedQueryNode()

  class And(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()

  class Or(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()
}
