/*
 * Entry point for the CachedQuery.create DSL: where runs its initializer on a new
 * CachedQueryWhereBuilder and wraps the returned node as FilteredCachedQueryNode.Unfiltered.
 */
package com.meta.spatial.core

/**
 * Builder used by [CachedQuery.create] to describe which entities a cached query matches.
 *
 * Example usage:
 * ```
 * val cachedQuery = CachedQuery.create(dataModel) {
 *     where { Transform has Mesh }
 * }
 * ```
 */
@SpatialSDKExperimentalAPI
class CachedQueryBuilder {
  /**
   * Specifies the query criteria. The [initializer] is run on a new [CachedQueryWhereBuilder] and
   * returns the query node describing which entities to match.
   *
   * @param initializer Builder callback returning the query node.
   * @return An unfiltered node wrapping the query node returned by [initializer].
   */
  fun where(
      initializer: CachedQueryWhereBuilder.() -> CachedQueryNode
  ): FilteredCachedQueryNode.Unfiltered {
    // A new inner builder per call, so separate where calls share no builder state.
    val innerBuilder = CachedQueryWhereBuilder()
    return FilteredCachedQueryNode.Unfiltered(innerBuilder.initializer())
  }
}
