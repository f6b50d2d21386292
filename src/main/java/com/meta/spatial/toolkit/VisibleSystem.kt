/*
 * Keeps each entity's Visible component and its scene object's visibility in step with a per-frame
 * change feed. Each execute reads changes since the version it last finished at. Pass 1 takes
 * entities whose VisibilityState or TransformParent changed and walks their transform subtrees,
 * resolving inherited visibility upward through resolveUp and writing Visible through
 * writeIfChanged. Pass 2 pushes Visible to scene objects for entities Pass 1 did not already
 * write. The two passes share the set of entities Pass 1 wrote, and a cache of resolved values
 * that is rebuilt every frame.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/**
 * ECS system that resolves visibility propagation and syncs scene object visibility.
 *
 * Supports two usage pathways that compose automatically:
 * 1. **Direct Visible manipulation** — set [Visible] on any entity to control its rendering.
 * 2. **VisibilityState + propagation** — set [VisibilityState] on entities to control subtree
 *    visibility via transform-hierarchy inheritance; the system writes the resolved [Visible]
 *    values so the rest of the pipeline sees a uniform result.
 */
internal class VisibleSystem : SystemBase() {

  /**
   * Declares MeshCreationSystem as a dependency of this system.
   */
  override fun getDependencies() =
      SystemDependencies(mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)))

  override fun execute() {
    // With no data model the frame is skipped and the cursor is not advanced, so these changes are
    // still reported on the next run.
    val dm = EntityContext.getDataModel() ?: return
    // All five change queries read from this same snapshot, so they cover the same window of
    // versions.
    val cursor = lastResolvedVersion

    // ── Pass 1: propagate VisibilityState changes down the transform-hierarchy ──
    val pass1Touched = HashSet<Long>()
    // Shared by both Pass 1 scans, so an entity whose VisibilityState and TransformParent both
    // changed is walked only once.
    val visited = HashSet<Long>()
    // Built fresh each frame, so resolved values never carry over between frames.
    val resolveCache = HashMap<Long, Boolean>()

    dm.forEachChangedEntity(cursor, VS_TYPE_IDS) { entityId ->
      propagate(Entity(dm, entityId), visited, pass1Touched, resolveCache)
    }
    // A reparented entity is propagated again so it and its subtree re-resolve against the new
    // ancestors.
    dm.forEachChangedEntity(cursor, TP_TYPE_IDS) { entityId ->
      propagate(Entity(dm, entityId), visited, pass1Touched, resolveCache)
    }

    // ── Pass 2: sync current Visible values → scene objects (direct + propagated) ──
    val pass2Visited = HashSet<Long>()
    val applyToScene: (Long) -> Unit = { entityId ->
      if (pass2Visited.add(entityId) && entityId !in pass1Touched) {
        val entity = Entity(dm, entityId)
        systemManager
            .findSystem<SceneObjectSystem>()
            .getSceneObject(entity)
            ?.thenAccept { systemObject ->
              val typeID = requireNotNull(EntityContext.getComponentManager()).typeID<Visible>()
              val pool = entity.dataModel.getOrCreatePool<Visible>()
              val visible = entity.tryReadIntoComponent<Visible>(pool.borrow(entity.id), typeID)
              // An entity without Visible is shown.
              systemObject.setIsVisible(visible?.isVisible ?: true)
            }
      }
    }

    dm.forEachChangedEntity(cursor, VISIBLE_TYPE_IDS, applyToScene)
    dm.forEachChangedEntity(cursor, VISIBLE_AND_MESH_TYPE_IDS, applyToScene)
    dm.forEachChangedEntity(cursor, VISIBLE_AND_PANEL_TYPE_IDS, applyToScene)

    // The next run reports only changes made after this version.
    lastResolvedVersion = dm.getLastUpdateVersion()
  }

  private var lastResolvedVersion: ULong = 0uL

  private val VS_TYPE_IDS by lazy { intArrayOf(VisibilityState.id) }
  private val TP_TYPE_IDS by lazy { intArrayOf(TransformParent.id) }
  private val VISIBLE_TYPE_IDS by lazy { intArrayOf(Visible.id) }
  private val VISIBLE_AND_MESH_TYPE_IDS by lazy { intArrayOf(Visible.id, Mesh.id) }
  private val VISIBLE_AND_PANEL_TYPE_IDS by lazy { intArrayOf(Visible.id, Panel.id) }

  private companion object {
    /**
     * Upper bound on how many nodes resolveUp will walk up a parent chain.
     */
    const val MAX_DEPTH = 64
  }

  /**
   * Walks the subtree rooted at [entity], propagating inheritance and writing [Visible] only where
   * the effective value changes.
   *
   * If [entity] itself carries a [VisibilityState], its resolved value is written. Its children are
   * always descended into, whatever its state.
   */
  private fun propagate(
      entity: Entity,
      visited: HashSet<Long>,
      pass1Touched: HashSet<Long>,
      resolveCache: HashMap<Long, Boolean>
  ) {
    // A node already reached from another changed root, or through a cycle, is skipped.
    if (!visited.add(entity.id)) return

    val pool = entity.dataModel.getOrCreatePool<VisibilityState>()
    val vs =
        entity.tryReadIntoComponent(
            pool.borrow(entity.id),
            requireNotNull(EntityContext.getComponentManager()).typeID<VisibilityState>())

    // An entity without VisibilityState has nothing written here, even when a change to its
    // TransformParent triggered the walk.
    if (vs != null) {
      // Write the resolved value for the changed node itself.
      writeIfChanged(entity, resolveUp(entity, resolveCache), pass1Touched)
    }

    // Always descend into children, whatever this node's state.
    for (child in entity.childrenOfAttrId(TransformParent.entityId)) {
      // Children go through descend, which stops below any HIDDEN or VISIBLE node.
      descend(child, visited, pass1Touched, resolveCache)
    }
  }

  /**
   * Descends into [entity]: nodes without a [VisibilityState] are passed through, nodes with one
   * get their resolved [Visible] written, and only INHERIT nodes continue the descent.
   */
  private fun descend(
      entity: Entity,
      visited: HashSet<Long>,
      pass1Touched: HashSet<Long>,
      resolveCache: HashMap<Long, Boolean>
  ) {
    // Shares the visited set with propagate, so no node is written twice in one frame.
    if (!visited.add(entity.id)) return

    val pool = entity.dataModel.getOrCreatePool<VisibilityState>()
    val vs =
        entity.tryReadIntoComponent(
            pool.borrow(entity.id),
            requireNotNull(EntityContext.getComponentManager()).typeID<VisibilityState>())

    if (vs == null) {
      // No VisibilityState — nothing to write here, keep descending.
      for (child in entity.childrenOfAttrId(TransformParent.entityId)) {
        descend(child, visited, pass1Touched, resolveCache)
      }
      return
    }

    // Write the resolved value for this node.
    writeIfChanged(entity, resolveUp(entity, resolveCache), pass1Touched)

    // A non-INHERIT node fixes its subtree's visibility, so the descent stops there. The node is
    // released from visited so that its own propagate, if it changed too, still walks its subtree.
    if (vs.state != VisibilityStateValue.INHERIT) {
      visited.remove(entity.id)
      return
    }

    for (child in entity.childrenOfAttrId(TransformParent.entityId)) {
      descend(child, visited, pass1Touched, resolveCache)
    }
  }

  /**
   * Resolves the effective visibility of [entity] by walking up the [TransformParent] chain. The
   * first ancestor with an explicit HIDDEN/VISIBLE state wins; otherwise defaults to visible.
   * Chains deeper than [MAX_DEPTH] resolve to visible without being cached.
   * Uses [resolveCache] to memoize intermediate results and avoid redundant walks.
   */
  private fun resolveUp(entity: Entity, resolveCache: HashMap<Long, Boolean>): Boolean {
    // Fast path: already resolved.
    resolveCache[entity.id]?.let {
      // Hits are either this frame's earlier resolutions or back-filled path entries.
      return it
    }

    // Collect the path from entity up to the top (or first cached ancestor).
    val pathIds = ArrayList<Long>(4)
    var current = entity
    var depth = 0

    while (true) {
      // Checked before the node is recorded. On the 65th step it returns true and leaves pathIds
      // uncached.
      if (depth++ >= MAX_DEPTH) return true

      // Check cache for current entity (may have been resolved by a prior call in this frame).
      resolveCache[current.id]?.let { cached ->
        // Back-fill all nodes we walked so far.
        for (id in pathIds) resolveCache[id] = cached
        // For example, walking A to B to cached C(false) caches A and B as false.
        return cached
      }

      pathIds.add(current.id)

      val pool = current.dataModel.getOrCreatePool<VisibilityState>()
      val vs =
          current.tryReadIntoComponent(
              pool.borrow(current.id),
              requireNotNull(EntityContext.getComponentManager()).typeID<VisibilityState>())
      if (vs != null) {
        val state = vs.state
        if (state != VisibilityStateValue.INHERIT) {
          // HIDDEN gives false and VISIBLE gives true. Every node walked from the entity up to
          // here inherits that value.
          val result = state == VisibilityStateValue.VISIBLE
          for (id in pathIds) resolveCache[id] = result
          return result
        }
      }

      // Move to parent.
      val parentPool = current.dataModel.getOrCreatePool<TransformParent>()
      val tp =
          current.tryReadIntoComponent(
              parentPool.borrow(current.id),
              requireNotNull(EntityContext.getComponentManager()).typeID<TransformParent>())
      // A missing TransformParent marks the top of the chain.
      val parentEntity = tp?.entity ?: break
      // A parent set to the null entity also ends the walk.
      if (parentEntity == Entity.nullEntity()) break
      current = parentEntity
    }

    // Reached the top without a non-INHERIT state → default to visible.
    for (id in pathIds) resolveCache[id] = true
    return true
  }

  /**
   * Writes [Visible(effective)] to [entity] only when the stored value differs, and pushes the new
   * value to the entity's scene object.
   */
  private fun writeIfChanged(entity: Entity, effective: Boolean, pass1Touched: HashSet<Long>) {
    val pool = entity.dataModel.getOrCreatePool<Visible>()
    val current =
        entity.tryReadIntoComponent(
            pool.borrow(entity.id),
            requireNotNull(EntityContext.getComponentManager()).typeID<Visible>())
    // When Visible is absent, null never equals effective, so the component is always created,
    // even when the value is true.
    if (current?.isVisible == effective) return
    entity.setComponent(Visible(effective))
    // Recorded so that Pass 2 does not push the same value to the scene object again.
    pass1Touched.add(entity.id)
    systemManager
        .findSystem<SceneObjectSystem>()
        .getSceneObject(entity)
        ?.thenAccept { it.setIsVisible(effective) }
  }

  private inline fun DataModel.forEachChangedEntity(
      cursor: ULong,
      componentIds: IntArray,
      action: (Long) -> Unit
  ) {
    // Layout is packed[0] = count, followed by that many entity ids. A null result or a count of 0
    // runs no action.
    val packed = getChangedEntitiesSinceWithRemoval(cursor, componentIds) ?: return
    val matchingCount = packed[0].toInt()
    for (i in 1..matchingCount) action(packed[i])
  }
}
