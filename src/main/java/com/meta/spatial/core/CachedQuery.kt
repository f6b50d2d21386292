/*
 * Keeps a set of entity IDs that match a query, filled by one full evaluation and afterwards
 * patched from the DataModel's per-version change lists. A delete listener registered at
 * construction only queues IDs, and get() drains that queue before asking for changes, so all
 * callback work happens on the caller of get(). The onAdd, onUpdate and onDelete callbacks decide
 * membership and are told of removals. A native filter handle is created in init when filter data
 * exists and must be released through dispose(), which also removes the listener. The DataModel is
 * held weakly, so once it is collected get() keeps returning the last list.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A cached query that maintains a list of matching entities and updates incrementally.
 *
 * Instead of re-evaluating the full query each frame, CachedQuery tracks changes and only
 * updates the cached results when the query version has changed.
 *
 * Callbacks are used to determine whether entities should be included/excluded:
 * - [onAdd]: Return true to include an entity in the cache
 * - [onDelete]: Called when an entity is removed from the cache
 * - [onUpdate]: Return true to keep an entity in the cache, false to remove it
 *
 * Create a CachedQuery with a builder:
 * ```
 * val cachedQuery = CachedQuery.create(dataModel) {
 *     where { Vector3 has Mesh }
 * }.onAdd { entity ->
 *         // Return true to include in cache, false to exclude
 *         true
 *     }
 *     .onDelete { entity ->
 *         // Called when entity is removed
 *     }
 *     .onUpdate { entity ->
 *         // Return true to keep in cache, false to remove
 *         true
 *     }
 *
 * // Get cached results
 * val entities = cachedQuery.get()
 *
 * // Unregister from the DataModel when no longer needed
 * cachedQuery.dispose()
 * ```
 */
@SpatialSDKExperimentalAPI
class CachedQuery
private constructor(
    private val builtQuery: BuiltQuery,
    private val trackedComponentIds: IntArray,
    dm: DataModel,
    private val filterData: CachedQueryFilterData?,
) {
  // A weak reference keeps this cache from holding the DataModel alive; every method that needs it
  // must handle a cleared reference.
  private val dmRef: WeakReference<DataModel> = WeakReference(dm)
  // A snapshot derived from entityIdSet, which is the source of truth; it is replaced only when
  // the set changes, so unchanged calls return the same list instance.
  private var cachedEntities: List<Entity> = emptyList()
  // A set, so an ID reported more than once is still cached once.
  private val entityIdSet = mutableSetOf<Long>()
  // Cached entities reported deleted by the delete listener, processed on the next get()
  private val pendingDeletions = mutableSetOf<Long>()
  // The DataModel version seen at the last update; incremental queries ask for changes after this
  // value.
  private var lastVersion: ULong = 0u
  // False means the next get() runs a full query; invalidate() resets it.
  private var initialized: Boolean = false
  private var deleteListenerHolder: DeleteListenerHolder? = null
  // Zero means no handle, which dispose() checks and which is what the change query receives when
  // no filter data was given.
  private var filterHandle: Long = 0L

  // The listener only queues IDs that are cached at notification time; deletions of other entities
  // are ignored.
  init {
    // Register delete listener with DataModel
    deleteListenerHolder =
        dm.registerDeleteListener { entityId ->
          if (entityIdSet.contains(entityId)) {
            pendingDeletions.add(entityId)
          }
        }

    // Create filter handle if filter data is present
    if (filterData?.filterList != null) {
      // Created only when filterList is non-null, so the handle and the filter lists in builtQuery
      // describe the same filter.
      filterHandle =
          dm.createFilterHandle(
              filterData.filterList,
              filterData.filterIntList,
              filterData.filterLongList,
              filterData.filterFloatList,
              filterData.filterStringList,
          )
    }
  }

  /**
   * Disposes this cached query and unregisters from the DataModel. After calling dispose(), the
   * cached query will no longer receive delete notifications from the DataModel.
   */
  fun dispose() {
    // If the DataModel was already collected the listener cannot be removed and the holder is
    // simply dropped; a second dispose() does nothing because both fields are already cleared.
    dmRef.get()?.let { dm -> deleteListenerHolder?.let { dm.removeDeleteListener(it) } }
    deleteListenerHolder = null

    // Destroy filter handle if it exists
    if (filterHandle != 0L) {
      // destroyFilterHandle is called on the companion, so the handle is freed even when the
      // DataModel reference is gone.
      DataModel.destroyFilterHandle(filterHandle)
      filterHandle = 0L
    }
  }

  // A null callback means include or keep by default, and no removal notice.
  private var onAddCallback: ((Entity) -> Boolean)? = null
  private var onDeleteCallback: ((Entity) -> Unit)? = null
  private var onUpdateCallback: ((Entity) -> Boolean)? = null

  /**
   * Sets the callback invoked when an entity is added to the query. Return true to include the
   * entity in the cache, false to exclude it.
   */
  fun onAdd(callback: (Entity) -> Boolean): CachedQuery {
    this.onAddCallback = callback
    return this
  }

  /**
   * Sets the callback invoked when an entity is removed from the cache. This is called for entities
   * that previously satisfied the query but now either don't match or have been deleted.
   */
  fun onDelete(callback: (Entity) -> Unit): CachedQuery {
    this.onDeleteCallback = callback
    return this
  }

  /**
   * Sets the callback invoked for entities that physically changed. Return true to keep the entity
   * in the cache, false to remove it.
   */
  fun onUpdate(callback: (Entity) -> Boolean): CachedQuery {
    this.onUpdateCallback = callback
    return this
  }

  /**
   * Returns the cached list of matching entities. Only updates the cache if the query version has
   * changed. Pending deletions are always processed to remove stale entities. If the DataModel has
   * been garbage collected, returns the last cached result.
   */
  fun get(): List<Entity> {
    // With the DataModel gone, queued deletions stay unprocessed and the stale list is returned.
    val dm = dmRef.get() ?: return cachedEntities

    if (!initialized) {
      // First time - do a full query
      fullQuery(dm)
      // Recording the version after the full evaluation makes the next incremental pass ask only
      // for changes since this point.
      lastVersion = dm.getLastUpdateVersion()
      initialized = true
    } else {
      // Always process pending deletions even if version hasn't changed
      var modified = handleDeletions(dm)

      val currentVersion = dm.getLastUpdateVersion()
      if (currentVersion != lastVersion) {
        // incrementalUpdate is placed first so the || cannot short-circuit it away when deletions
        // already set modified.
        modified = incrementalUpdate(dm) || modified
        lastVersion = currentVersion
      }

      // Only rebuild the list if there were changes
      if (modified) {
        rebuildList(dm)
      }
    }
    return cachedEntities
  }

  /**
   * Process pending deletions by removing deleted entities from the cache and calling the onDelete
   * callback.
   *
   * @return true if any entities were removed from the cache.
   */
  private fun handleDeletions(dm: DataModel): Boolean {
    // Returning early avoids any work on the common call where nothing was deleted.
    if (pendingDeletions.isEmpty()) return false

    var modified = false
    for (deletedId in pendingDeletions) {
      // remove returns false for an ID already dropped by an incremental update, so onDelete is
      // never called twice for it.
      if (entityIdSet.remove(deletedId)) {
        // Notify the caller that this entity was removed from the cache
        val entity = Entity(dm, deletedId)
        onDeleteCallback?.invoke(entity)
        modified = true
      }
    }
    // The queue is cleared only after the loop, since it is iterated above.
    pendingDeletions.clear()
    return modified
  }

  /** Returns true if the cached query has no matching entities. */
  fun isEmpty(): Boolean = get().isEmpty()

  /** Returns the count of matching entities. */
  fun count(): Int = get().size

  /** Checks if the given entity is in the cached query results. */
  fun contains(entity: Entity): Boolean {
    get() // Ensure cache is up to date
    // Membership is checked against the ID set, not the list, in constant time.
    return entityIdSet.contains(entity.id)
  }

  /**
   * Invalidates the cache, forcing a full re-query on the next [get] call. Use this if you know the
   * results may have changed externally.
   */
  fun invalidate() {
    // Only the flag changes; the next get() then calls onDelete for every cached entity before
    // re-evaluating.
    initialized = false
  }

  // Every cached entity gets onDelete first, so an entity that still matches sees onDelete
  // followed by onAdd; the set is copied with toList before iterating and cleared afterwards.
  private fun fullQuery(dm: DataModel) {
    // Remove all existing entities first and call onDelete for each
    for (entityId in entityIdSet.toList()) {
      val entity = Entity(dm, entityId)
      onDeleteCallback?.invoke(entity)
    }
    entityIdSet.clear()

    // The built query includes both the has-tree and any filter lists.
    val entities = Query.eval(dm, builtQuery)
    for (entity in entities) {
      // Without an onAdd callback every match is included.
      val shouldAdd = onAddCallback?.invoke(entity) ?: true
      if (shouldAdd) {
        entityIdSet.add(entity.id)
      }
    }
    rebuildList(dm)
  }

  // Example: packedResult [2, 10, 11, 12] gives matchingCount 2, so 10 and 11 are the changed
  // entities still matching and 12 changed but no longer matches; [0] means no matching entries,
  // and the range 1..0 is empty.
  private fun incrementalUpdate(dm: DataModel): Boolean {
    var modified = false

    // The native layer returns packed entity IDs:
    // [matchingCount, matchingId1, ..., matchingIdN, nonMatchingId1, nonMatchingId2, ...]
    // Non-matching entities are entities that changed but no longer match the filter.
    val packedResult =
        if (trackedComponentIds.isEmpty()) {
          null
        } else {
          dm.getChangedEntitiesSinceWithFilterAndRemoval(
              lastVersion, trackedComponentIds, filterHandle)
        }
    if (packedResult != null && packedResult.isNotEmpty()) {
      val matchingCount = packedResult[0].toInt()

      // Collect changes to apply to the cache
      val entitiesToRemove = mutableListOf<Long>()
      // Changes are collected and applied after both loops, so every membership check inside the
      // loops sees the set as it was before this update.
      val entitiesToAdd = mutableListOf<Long>()

      // Process matching entities - these changed and still pass the filter
      for (i in 1..matchingCount) {
        val entityId = packedResult[i]
        val entity = Entity(dm, entityId)
        if (!entityIdSet.contains(entityId)) {
          // New entity - check if we should add it
          val shouldAdd = onAddCallback?.invoke(entity) ?: true
          if (shouldAdd) {
            entitiesToAdd.add(entityId)
            modified = true
          }
        } else {
          // Existing entity that changed - check if we should keep it
          val shouldKeep = onUpdateCallback?.invoke(entity) ?: true
          if (!shouldKeep) {
            entitiesToRemove.add(entityId)
            // onDelete fires during the scan, before the ID is actually removed from the set.
            onDeleteCallback?.invoke(entity)
            modified = true
          }
        }
      }

      // Process non-matching entities - these changed but no longer match the query filters.
      for (i in (matchingCount + 1) until packedResult.size) {
        val entityId = packedResult[i]
        // Non-matching IDs that were never cached are skipped without any callback.
        if (entityIdSet.contains(entityId)) {
          val entity = Entity(dm, entityId)
          entitiesToRemove.add(entityId)
          onDeleteCallback?.invoke(entity)
          modified = true
        }
      }

      // Apply changes
      for (entityId in entitiesToRemove) {
        entityIdSet.remove(entityId)
      }
      for (entityId in entitiesToAdd) {
        entityIdSet.add(entityId)
      }
    }
    return modified
  }

  private fun rebuildList(dm: DataModel) {
    // mutableSetOf is insertion-ordered, so the list keeps the order in which IDs were added; each
    // rebuild wraps IDs in new Entity objects.
    cachedEntities = entityIdSet.map { Entity(dm, it) }
  }

  companion object {
    /**
     * Creates a new CachedQuery with the given builder.
     *
     * ```
     * val cachedQuery = CachedQuery.create(dataModel) {
     *     where { Vector3 has Mesh }
     * }.onAdd { entity ->
     *     // Return true to include in cache, false to exclude
     *     true
     * }
     * ```
     *
     * @param dm The DataModel to query against. Defaults to the DataModel of [EntityContext] if not
     *   specified.
     * @param initializer Builder callback to define the query using the CachedQueryBuilder DSL.
     * @return A new CachedQuery instance.
     */
    fun create(
        dm: DataModel = EntityContext.getDataModel()!!,
        initializer: CachedQueryBuilder.() -> FilteredCachedQueryNode,
    ): CachedQuery {
      // The default dm argument uses !!, so create throws if EntityContext has no DataModel.
      val builder = CachedQueryBuilder()
      val filteredNode = builder.initializer()

      val componentIds = mutableListOf<Int>()
      // Example: And(Has[1], Or(Has[2], Has[3])) yields [1, 2, 3]; both Or branches are included
      // so a change on either side is reported.
      collectComponentIds(filteredNode.queryNode, componentIds)
      val builtQuery = buildQueryFromNode(filteredNode.queryNode, filteredNode.filterData)
      val trackedComponentIds = componentIds.toIntArray()

      return CachedQuery(builtQuery, trackedComponentIds, dm, filteredNode.filterData)
    }

    private fun collectComponentIds(node: CachedQueryNode, ids: MutableList<Int>) {
      when (node) {
        is CachedQueryNode.Has -> ids.addAll(node.componentIds.toList())
        is CachedQueryNode.And -> {
          collectComponentIds(node.left, ids)
          collectComponentIds(node.right, ids)
        }
        is CachedQueryNode.Or -> {
          collectComponentIds(node.left, ids)
          collectComponentIds(node.right, ids)
        }
      }
    }

    /**
     * Only the has-tree goes through Query.where; the filter lists are copied in directly next to
     * its fullList and sortList.
     */
    private fun buildQueryFromNode(
        node: CachedQueryNode,
        filterData: CachedQueryFilterData?,
    ): BuiltQuery {
      // Build the HAS portion of the query
      val baseQuery = Query.where { convertNode(node) }.build()

      // Attach filter data (filter structure only, handle is already created in CachedQuery)
      return BuiltQuery(
          baseQuery.fullList,
          baseQuery.sortList,
          filterData?.filterList,
          filterData?.filterIntList,
          filterData?.filterLongList,
          filterData?.filterFloatList,
          filterData?.filterStringList,
      )
    }

    /**
     * Maps the tree recursively onto QueryBuilder operators; a new CachedQueryNode subtype must be
     * handled here and in collectComponentIds alike.
     */
    private fun QueryBuilder.convertNode(n: CachedQueryNode): QueryNode {
      return when (n) {
        is CachedQueryNode.Has -> has(*n.componentIds)
        is CachedQueryNode.And -> convertNode(n.left) and convertNode(n.right)
        is CachedQueryNode.Or -> convertNode(n.left) or convertNode(n.right)
      }
    }
  }
}
