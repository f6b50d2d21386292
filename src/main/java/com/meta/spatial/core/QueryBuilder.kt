/*
 * Builds a query as a tree of QueryNode objects and serializes it into an IntArray. Each filter
 * method funnels through createNode, which counts the node and remembers it as the latest. The
 * typed helpers resolve component type IDs from classes via the current component manager and
 * combine the resulting nodes with and/or. build then climbs parent links from the latest node to
 * the root, checks that the tree holds as many nodes as were created, and asks the root to
 * generate the serialized form, so it must run only after all nodes are linked.
 */
package com.meta.spatial.core

/** A QueryBuilder */
public class QueryBuilder {
  /**
   * Most recently created node; build starts its search for the root here, so this node must end
   * up inside the final tree.
   */
  internal var lastCreated: QueryNode? = null
  /**
   * Counts every node made through createNode, including ones later combined, and is compared
   * against the tree size in build.
   */
  internal var nodeCount: Int = 0

  internal fun createNode(type: QueryNodeType, args: Array<Int>? = null): QueryNode {
    // Every node keeps a reference to this builder through qb.
    val n = QueryNode(type = type, args = args, queryBuilder = this)
    nodeCount++
    lastCreated = n
    return n
  }

  /**
   * Has is used to filter out entities that are missing any of the provided component IDs
   *
   * @param componentTypes additional component IDs to filter entities by
   * @return the next node in the query rule tree for chaining additional rules
   */
  @JvmName(name = "has")
  public fun has(vararg componentTypes: Int): QueryNode {
    return createNode(type = QueryNodeType.HAS, args = componentTypes.toTypedArray())
  }

  /**
   * Changed is used to filter out entities where the provided component IDs have not been mutated
   * during the frame
   *
   * @param componentTypes additional component IDs to filter entities by mutations in the frame
   * @return the next node in the query rule tree for chaining additional rules
   */
  @JvmName(name = "changed")
  public fun changed(vararg componentTypes: Int): QueryNode {
    return createNode(type = QueryNodeType.CHANGED, args = componentTypes.toTypedArray())
  }

  /**
   * ChangedSince allows users to provide a version number for a specific component and receive
   * results for any mutations to that component since that version number
   *
   * @param componentType the ComponentTypeID to scan for a greater version number since [version]
   * @param version the version to gate any results against
   * @return the next node in the query rule tree for chaining additional rules
   */
  @SpatialSDKExperimentalAPI
  public fun changedSince(componentType: Int, version: ULong): QueryNode {
    // The version is passed as its low and high 32-bit halves
    return createNode(
        QueryNodeType.CHANGED_SINCE,
        args = arrayOf(componentType, version.toInt(), version.shr(32).toInt()))
  }

  @SpatialSDKExperimentalAPI
  public fun hasChangedSince(componentTypes: IntArray, version: ULong): QueryNode {
    // Component IDs followed by the low and high 32-bit halves of the version
    val queryArgs : MutableList<Int> = mutableListOf()
    // For componentTypes [3, 5] and version 2^32 + 7, the args become [3, 5, 7, 1]: toInt keeps
    // the low 32 bits and shr(32) yields the high ones.
    queryArgs.addAll(componentTypes.asList())
    queryArgs.add(version.toInt())
    queryArgs.add(version.shr(32).toInt())
    return createNode(type = QueryNodeType.HAS_CHANGED_SINCE, args = queryArgs.toTypedArray())
  }

  /**
   * Filter all entities that are not a child of the provided entity
   *
   * @param ent the parent entity to filter all children by
   * @param attrID the child entity IDs attribute that needs to point to a child of [ent] for it to
   * remain in the result set
   * @return the next node in the query rule tree for chaining additional rules
   */
  @SpatialSDKExperimentalAPI
  @JvmName(name = "childrenOf")
  public fun childrenOf(ent: Entity, attrID: Int): QueryNode {
    // Going through ULong makes the shift below unsigned; the args hold the low half, then the
    // high half, then attrID.
    val id = ent.id.toULong()
    return createNode(
        QueryNodeType.CHILDREN_OF,
        args = arrayOf(id.toInt(), id.shr(32).toInt(), attrID))
  }

  // Typed helpers that resolve the component type IDs from the component classes
  public inline fun <reified T : ComponentBase> has1(): QueryNode {
    // requireNotNull throws IllegalArgumentException when EntityContext has no component manager,
    // so these helpers need one set up first.
    val manager = requireNotNull(EntityContext.getComponentManager())
    return has(manager.typeID(T::class))
  }

  public inline fun <reified A : ComponentBase, reified B : ComponentBase> has2(): QueryNode {
    val cm = requireNotNull(EntityContext.getComponentManager())
    return has(cm.typeID(A::class), cm.typeID(B::class))
  }

  public inline fun <
      reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> has3():
      QueryNode {
    val cm = requireNotNull(EntityContext.getComponentManager())
    return has(cm.typeID(A::class), cm.typeID(B::class), cm.typeID(C::class))
  }

  public inline fun <
      reified A : ComponentBase,
      reified B : ComponentBase,
      reified C : ComponentBase,
      reified D : ComponentBase> has4(): QueryNode {
    val cm = requireNotNull(EntityContext.getComponentManager())
    return has(cm.typeID(A::class), cm.typeID(B::class), cm.typeID(C::class), cm.typeID(D::class))
  }

  public inline fun <reified T : ComponentBase> changed1(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    return changed(manager.typeID(T::class))
  }

  public inline fun <reified A : ComponentBase, reified B : ComponentBase> changed2(): QueryNode {
    val cm = requireNotNull(EntityContext.getComponentManager())
    return changed(cm.typeID(A::class), cm.typeID(B::class))
  }

  public inline fun <reified T : ComponentBase> hasChanged1(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val typeId = manager.typeID(T::class)
    // Both has and changed go through createNode, so each adds to nodeCount and must end up in the
    // tree that build checks.
    return has(typeId).and(changed(typeId))
  }

  // Entities with both components where at least one of them changed
  public inline fun <reified A : ComponentBase, reified B : ComponentBase> hasChanged2():
      QueryNode {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val idA = cm.typeID(A::class)
    val idB = cm.typeID(B::class)
    val node = has(idA, idB)
    // Matches entities having both A and B where either A or B changed, built from three
    // createNode calls.
    return node.and(changed(idA).or(changed(idB)))
  }

  internal fun build(): IntArray {
      // Searches upward from the last created node because nodes link to their parents, while the
      // builder keeps no root.
      var root = lastCreated
      if (root == null) {
        // Reached when no filter method was called on this builder.
        throw Exception("No root node found")
      }
      while (root?.parent != null) {
        root = root?.parent
      }
      // If some created node never got linked into this root's tree, the counts differ and the
      // query is rejected.
      if (this.nodeCount != root!!.count()) {
          throw IllegalArgumentException("Invalid tree structure")
      }

      return root.generate()
  }
}
