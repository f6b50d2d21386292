/*
 * Collects sort criteria from SortCriteriaBuilder blocks plus an optional offset/count window and
 * serialises them to a flat int array. The layout is offset, count, number of criteria, then four
 * ints per criterion: type code, attribute ID, property code and sort option.
 */
package com.meta.spatial.core

class SortBuilder {
  private val criteria = mutableListOf<SortCriterion>()
  private var take: Pair<Int, Int>? = null

  fun with(init: SortCriteriaBuilder.() -> Unit): SortBuilder {
    val sortBuilder = com.meta.spatial.core.SortCriteriaBuilder()
    init(sortBuilder)
    criteria.addAll(sortBuilder.build())
    return this
  }

  fun take(offset: Int, count: Int): SortBuilder {
    // A later call replaces any earlier window.
    take = Pair(offset, count)
    return this
  }

  fun build(): IntArray {
    val intArray = mutableListOf<Int>()
    // Without `take`, offset and count stay 0. With take(10, 5) and one criterion, the result is
    // [10, 5, 1, code, attr, prop, option].
    intArray.add(0) // offset
    intArray.add(0) // count
    take?.let { (offset, count) ->
      intArray.set(0, offset)
      intArray.set(1, count)
    }

    intArray.add(criteria.size) // # sort criteria

    for (criterion in criteria) {
      intArray.add(getSortCriterionCode(criterion))
      intArray.add(criterion.attrId)
      intArray.add(criterion.propCode)
      intArray.add(criterion.sortOption)
    }

    return intArray.toIntArray()
  }
}
