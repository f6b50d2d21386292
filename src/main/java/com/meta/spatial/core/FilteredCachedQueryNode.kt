/*
 * Pairs a cached query node with optional filter data. Unfiltered carries none, and its filter
 * method runs the initializer on a fresh builder and returns a Filtered copy that carries the data
 * made from that builder.
 */
package com.meta.spatial.core

/** Represents the entry into a [CachedQueryNode] tree to with the [filter] function. */
@SpatialSDKExperimentalAPI
sealed class FilteredCachedQueryNode {
  abstract val queryNode: CachedQueryNode
  abstract val filterData: CachedQueryFilterData?

  /** The Non-Filtered variant of [FilteredCachedQueryNode]. */
  data class Unfiltered(override val queryNode: CachedQueryNode) : FilteredCachedQueryNode() {
    override val filterData: CachedQueryFilterData? = null

    /** Filters a [CachedQueryNode] based on the conditions defined in the lambda expression. */
    fun filter(initializer: FilterBuilder.() -> FilterNode): Filtered {
      val filterBuilder = FilterBuilder()
      // The node the initializer returns is not used; only the builder's recorded state is passed
      // on.
      initializer(filterBuilder)
      val filterData = CachedQueryFilterData.fromBuilder(filterBuilder)
      return Filtered(queryNode, filterData)
    }
  }

  /** The Filtered variant of [FilteredCachedQueryNode]. */
  data class Filtered(
      override val queryNode: CachedQueryNode,
      override val filterData: CachedQueryFilterData,
  ) : FilteredCachedQueryNode()
}
