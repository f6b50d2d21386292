/*
 * Forms the binary filter tree: and and or create a parent node through the builder, link both
 * operands under it, and return it as the new root. generate walks the tree depth first, building
 * each child's array before combining them with Filter.and, Filter.or or Filter.not. FILTER leaves
 * turn their function info into a condition.
 */
package com.meta.spatial.core

/** Represents a single node in the filter tree. */
open class FilterNode(
    val type: FilterNodeType,
    val filterFunctionInfo: FilterFunctionInfo? = null,
    val filterBuilder: FilterBuilder,
) {

  var parent: FilterNode? = null
  var left: FilterNode? = null
  var right: FilterNode? = null

  /** Combines two filters using the AND operator */
  infix fun and(b: FilterNode): FilterNode {
    val n = filterBuilder.createNode(FilterNodeType.AND)
    // build follows these parent links to find the root.
    parent = n
    b.parent = n
    n.left = this
    n.right = b
    return n
  }

  /** Combines two filters using the OR operator */
  infix fun or(b: FilterNode): FilterNode {
    val n = filterBuilder.createNode(FilterNodeType.OR)
    parent = n
    b.parent = n
    n.left = this
    n.right = b
    return n
  }

  /** Recursively visits each child node to count the total number of nodes in the tree */
  internal fun count(): Int {
    return 1 + (left?.count() ?: 0) + (right?.count() ?: 0)
  }

  /** Builds the int array which is passed to the filtering functions. */
  internal fun generate(filterValues: FilterValues): IntArray {
    return when (type) {
      FilterNodeType.AND -> {
        // AND and OR nodes must have both children; a missing one throws a NullPointerException.
        val leftOutput = left!!.generate(filterValues)
        val rightOutput = right!!.generate(filterValues)
        Filter.and(leftOutput, rightOutput)
      }
      FilterNodeType.OR -> {
        val leftOutput = left!!.generate(filterValues)
        val rightOutput = right!!.generate(filterValues)
        Filter.or(leftOutput, rightOutput)
      }
      FilterNodeType.NOT -> {
        val leftOutput = left!!.generate(filterValues)
        Filter.not(leftOutput)
      }
      FilterNodeType.FILTER -> {
        Filter.condition(filterFunctionInfo!!)
      }
    }
  }
}
