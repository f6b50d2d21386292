/*
 * Receiver of a SortBuilder.with block: criteria added to the list apply in that order.
 */
package com.meta.spatial.core

class SortCriteriaBuilder {
  val criteria = mutableListOf<SortCriterion>()

  fun build(): List<SortCriterion> = criteria
}
