/*
 * Builds a binary expression tree of query nodes and flattens it into an int-array query. The
 * infix `and`/`or` operators create a parent node through the shared queryBuilder, link both
 * operands under it and return it, so chained calls grow the tree bottom-up. `generate` walks the
 * tree recursively: AND and OR nodes combine their children's output through `Query`, and leaf
 * nodes pass their args to the matching `Query` function.
 */
package com.meta.spatial.core

class QueryNode(
    val type: QueryNodeType,
    val args: Array<Int>?,
    val queryBuilder: QueryBuilder
) {
    var parent: QueryNode? = null
    var left: QueryNode? = null
    var right: QueryNode? = null

    infix fun and(b: QueryNode): QueryNode {
      val n = queryBuilder.createNode(QueryNodeType.AND)
      this.parent = n
      b.parent = n
      // AND puts the operand whose type comes earlier in QueryNodeType on the left; when the
      // ordinals are equal, the receiver stays on the left.
      if (b.type.ordinal < this.type.ordinal) {
        n.left = b
        n.right = this
      } else {
        n.left = this
        n.right = b
      }
      return n
    }

    infix fun or(b: QueryNode): QueryNode {
      val n = queryBuilder.createNode(QueryNodeType.OR)
      this.parent = n
      b.parent = n
      // OR keeps the operands in the order they were written.
      n.left = this
      n.right = b
      return n
    }

    /**
     * Counts this node and all its descendants, so `(a and b) or c` gives 5.
     */
    internal fun count(): Int {
      var cnt = 1
      cnt += left?.count() ?: 0
      cnt += right?.count() ?: 0
      return cnt
    }

    internal fun generate(): IntArray {
      return when (type) {
        // A combining node built by `and`/`or` always has both children; requireNotNull throws
        // IllegalArgumentException if one is absent.
        QueryNodeType.AND -> Query.and(requireNotNull(left).generate(), requireNotNull(right).generate())
        QueryNodeType.OR -> Query.or(requireNotNull(left).generate(), requireNotNull(right).generate())
        // Leaf nodes need args; null args makes requireNotNull throw, and the array is spread as
        // varargs.
        QueryNodeType.CHANGED -> Query.changed(*requireNotNull(args).toIntArray())
        QueryNodeType.CHANGED_SINCE -> Query.changedSince(*requireNotNull(args).toIntArray())
        QueryNodeType.HAS_CHANGED_SINCE -> Query.hasChangedSince(*requireNotNull(args).toIntArray())
        QueryNodeType.HAS -> Query.has(*requireNotNull(args).toIntArray())
        QueryNodeType.CHILDREN_OF -> Query.childrenOf(*requireNotNull(args).toIntArray())
      }
    }
}
