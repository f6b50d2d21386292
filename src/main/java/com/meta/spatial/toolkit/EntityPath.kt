/*
 * Resolves slash-separated name paths to entities and builds such paths back from an entity. An
 * absolute lookup finds a root by scanning Named entities that have no parent, then passes the
 * remaining segments to the data model's findByPath, which walks TransformParent and Named ids. A
 * relative lookup starts that walk from a given entity. pathOf goes the other way, reading Named
 * and TransformParent upward. Name collisions among roots are logged once per parent and name,
 * through a shared bounded set.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Path-based entity lookup for Spatial SDK worlds.
 *
 * Resolves a slash-separated path of [Named] names into a single entity. The first
 * segment is matched against entities with no [TransformParent], and each subsequent segment
 * descends through [TransformParent] relationships using [Named] names.
 *
 * Duplicate [Named] names among root entities resolve to the entity with the lowest [Entity.id]
 * and a single warning is logged per collision pair. Empty [Named] values and the `/` character
 * in [Named] names are unsupported; [pathOf] returns null for them.
 *
 * @see Entity.findByPath
 */
@SpatialSDKExperimentalAPI
object EntityPath {
  const val SEPARATOR: String = "/"

  private const val WARNED_COLLISIONS_MAX = 256
  /**
   * Remembers which parent and name pairs have already been warned about. It holds at most 256
   * entries with least-recently-used eviction, so an evicted pair can log again.
   */
  private val warnedCollisions: MutableSet<Pair<Long, String>> = newBoundedLruSet(WARNED_COLLISIONS_MAX)

  /**
   * Resolves an absolute path against [dataModel], descending from the root whose
   * [Named] matches the first segment.
   *
   * Throws [IllegalArgumentException] if [path] does not begin with [SEPARATOR]. Returns null
   * if [dataModel] is null or any segment fails to resolve.
   */
  fun find(path: String, dataModel: DataModel? = EntityContext.getDataModel()): Entity? {
    // A null data model returns null before the path is checked, so even a relative path does not
    // throw in that case.
    val dm = dataModel ?: return null
    require(path.startsWith(SEPARATOR)) {
      "Absolute path must start with '$SEPARATOR': '$path'. For relative lookup use Entity.findRelative(path)."
    }
    val segments = splitPath(path)
    // A path made only of separators, such as "/" or "//", splits to nothing and finds no entity.
    if (segments.isEmpty()) return null
    val root = findRoot(segments[0], dm) ?: return null
    // For example, "/scene/lamp" gives the root "scene" and passes ["lamp"] on to resolve.
    if (segments.size == 1) return root
    return resolve(root, dm, segments.subList(1, segments.size).toTypedArray())
  }

  /**
   * Resolves a relative path from [start]. An empty [path] returns [start] itself. Returns null if
   * any segment fails to resolve.
   */
  fun findRelative(start: Entity, path: String): Entity? {
    val segments = splitPath(path)
    // Because empty segments are dropped, both "" and "/" return start.
    if (segments.isEmpty()) return start
    return resolve(start, start.dataModel, segments.toTypedArray())
  }

  /**
   * Returns the direct child of [parent] whose [Named] equals [name], or null if no match.
   */
  fun childOf(parent: Entity, name: String): Entity? {
    return resolve(parent, parent.dataModel, arrayOf(name))
  }

  /**
   * Builds the absolute path of [entity] by walking up its [TransformParent] chain. Runs in
   * O(depth) per call. Returns null if the entity is the null entity, if a cycle is found, or if a
   * [Named] along the chain is missing, empty or contains [SEPARATOR].
   */
  fun pathOf(entity: Entity): String? {
    if (entity.id == Entity.nullEntity().id) return null
    val parts = ArrayDeque<String>()
    val visited = HashSet<Long>()
    var currentId = entity
    while (currentId.id != Entity.nullEntity().id) {
      // A TransformParent loop revisits an id and ends the walk with null instead of looping
      // forever.
      if (!visited.add(currentId.id)) return null
      val namedTypeId = requireNotNull(EntityContext.getComponentManager()).typeID(Named::class)
      val component =
          currentId.tryReadIntoComponent(
              currentId.dataModel.getOrCreatePool(Named::class).borrow(currentId.id),
              namedTypeId)
              ?: return null
      val name = component.name
      if (name.isEmpty() || name.contains(SEPARATOR)) return null
      // Names are collected from the leaf upward, so each one goes to the front; a chain of root,
      // mid and leaf yields "/root/mid/leaf".
      parts.addFirst(name)

      val parentTypeId =
          requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class)
      val parent =
          currentId.tryReadIntoComponent(
              currentId.dataModel.getOrCreatePool(TransformParent::class).borrow(currentId.id),
              parentTypeId)
      if (parent == null) break
      val next = parent.entity ?: break
      // A parent that points at the null entity marks a root, the same as a missing
      // TransformParent.
      if (next.id == Entity.nullEntity().id) break
      currentId = next
    }
    return SEPARATOR + parts.joinToString(SEPARATOR)
  }

  private fun resolve(start: Entity, dataModel: DataModel, segments: Array<String>): Entity? {
    val startId =
        dataModel.findByPath(start.id, TransformParent.entityId, Named.nameId, segments)
    // findByPath reports no match as id 0, which becomes null here.
    return if (startId == 0L) null else Entity(dataModel, startId)
  }

  private fun findRoot(name: String, dataModel: DataModel): Entity? {
    // The query matches every entity whose name equals the segment, then keeps only those with no
    // TransformParent or whose parent is the null entity.
    val candidates =
        Query.where { has(Named.id) }
            .filter { by(Named.nameData).isEqualTo(name) }
            .eval(dataModel)
            .filter { entity ->
              val typeId =
                  requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class)
              val tp =
                  entity.tryReadIntoComponent(
                      entity.dataModel
                          .getOrCreatePool(TransformParent::class)
                          .borrow(entity.id),
                      typeId
                  )
              tp == null || tp.entity.id == Entity.nullEntity().id
            }
    // The null entity id is passed as the parent, so the warning reports the collision under root.
    return pickLowestId(candidates, Entity.nullEntity().id, name)
  }

  private fun pickLowestId(
      matches: Sequence<Entity>,
      parentId: Long,
      name: String
  ): Entity? {
    var best: Entity? = null
    var collision = false
    for (entity in matches) {
      // Entities marked for deletion are ignored: they are neither chosen nor counted as a
      // collision.
      if (entity.willBeDeleted()) continue
      // For example, live ids 7 then 3 first make 7 the best, then 3 replaces it and flags a
      // collision, so 3 is returned with one warning.
      if (best == null || entity.id < best.id) {
        if (best != null) collision = true
        best = entity
      } else {
        collision = true
      }
    }
    if (collision) warnCollision(parentId, name)
    return best
  }

  private fun splitPath(path: String): List<String> =
      path.split(SEPARATOR).filter { it.isNotEmpty() }

  private fun warnCollision(parentId: Long, name: String) {
    val key = parentId to name
    // The set is a plain LinkedHashMap view, so the check-and-add is synchronized. add returns
    // false for a key that is already present, which suppresses repeat warnings.
    val firstTime = synchronized(warnedCollisions) { warnedCollisions.add(key) }
    if (firstTime) {
      val location = if (parentId == Entity.nullEntity().id) "root" else "parent $parentId"
      Log.w(
          "EntityPath",
          "Multiple entities share name '$name' under $location; resolving to lowest entity id.")
    }
  }
}
