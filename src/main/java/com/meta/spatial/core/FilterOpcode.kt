/*
 * Node types of a filter tree and the codes the filter program uses for its operators. Operator
 * codes are negative so the store can tell them from a condition, whose first int is an
 * AttributePrimitive ordinal; FILTER marks a condition node and never appears in a program.
 */
package com.meta.spatial.core

enum class FilterOpcode(val encoding: Int) {
  AND(-1),
  OR(-2),
  NOT(-3),
  FILTER(-4),
}

typealias FilterNodeType = FilterOpcode
