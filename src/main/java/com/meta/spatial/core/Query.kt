/*
 * Builds entity queries as a linked chain of nodes and runs them against a DataModel. The
 * companion helpers (has, changed, or, and and the like) produce flat int codes, and where or
 * query wraps such a code in a node whose prev_ is a root node carrying the query type. sort and
 * filter attach builders to the newest node only. eval and build walk the chain from newest to
 * oldest, gather the codes into one array, build the sort and filter arrays, and pass everything
 * to DataModel.queryDSL, whose results are wrapped as Entity objects. The forEach, map and first
 * helpers run eval and then read the requested components for each entity, turning read failures
 * into RuntimeExceptions with a readable message.
 */
package com.meta.spatial.core

/**
 * Represents queries to fetch entities based on criteria.
 *
 * @property prev_ Previous query in chain.
 * @property query_ Encoded query opcodes.
 */
class Query private constructor(var prev_: Query?, var query_: IntArray) {

  /**
   * Held until eval or build runs, and build() is called on it only then, so each evaluation
   * rebuilds the sort array from the builder's current state. Only the builder on the node that
   * eval or build is called on is read. Builders on earlier nodes of the chain are ignored.
   */
  private var sortBuilder: SortBuilder? = null
  /**
   * Same life cycle as sortBuilder. On evaluation it yields the filter program plus the int, long,
   * float and string side arrays that are passed along with it.
   */
  private var filterBuilder: FilterBuilder? = null

  /**
   * Sorts query results.
   *
   * @param initializer Sorting logic defined within a [SortBuilder].
   * @return This `Query` instance for chaining.
   */
  fun sort(initializer: SortBuilder.() -> Unit): Query {
    // A fresh builder replaces any earlier one, so calling sort twice keeps only the second
    // ordering. The initializer runs right away, but the sort array is only built at evaluation.
    sortBuilder = SortBuilder().apply(initializer)
    return this
  }

  /**
   * Filters query results.
   *
   * @param initializer Filtering logic defined within a [FilterBuilder].
   * @return This `Query` instance for chaining.
   */
  fun filter(initializer: FilterBuilder.() -> Unit): Query {
    // Replaces any previous filter on this node. The node itself is changed and returned rather
    // than copied, so every holder of this Query sees the new filter.
    filterBuilder = FilterBuilder().apply(initializer)
    return this
  }

  /**
   * Runs the assembled arrays through the data model. queryDSL is called as soon as this method
   * runs; the returned sequence only wraps each result as Entity(dm, id) lazily, as it is
   * iterated.
   */
  private fun computeDSL(
      dm: DataModel,
      fullList: IntArray,
      sortList: IntArray?,
      filterList: IntArray?,
      filterIntList: IntArray?,
      filterLongList: LongArray?,
      filterFloatList: FloatArray?,
      filterStringList: Array<String>?,
  ): Sequence<Entity> {
    // An empty component code is rejected with IllegalArgumentException before the data model is
    // called.
    require(fullList.size >= 1) { "One or more components must be specified" }
    // A null result from queryDSL becomes an empty sequence rather than an error, so callers
    // always get a sequence.
    return dm.queryDSL(
            fullList,
            sortList,
            filterList,
            filterIntList,
            filterLongList,
            filterFloatList,
            filterStringList)
        ?.asSequence()
        ?.map { Entity(dm, it) } ?: emptySequence<Entity>()
  }

  /**
   * Evaluates the query to get a sequence of entities.
   *
   * @return A [Sequence] of [Entity] items.
   */
  fun eval(): Sequence<Entity> = eval(requireNotNull(EntityContext.getDataModel()))

  /**
   * Evaluates the query using a specific data model to get a sequence of entities.
   *
   * @param dm The data model to use.
   * @return A [Sequence] of [Entity] items.
   */
  fun eval(dm: DataModel): Sequence<Entity> {
    // fullList stays null until the first non-root node of the chain is visited. The other arrays
    // stay null when no sort or filter was set, and they are passed on as null in that case.
    var fullList: IntArray? = null
    var sortList: IntArray? = null
    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    // The builders are built again on every call, so the same Query can be evaluated repeatedly
    // but pays the building cost each time. Using build() with Companion.eval pays it once.
    sortBuilder?.let { sortList = it.build() }
    filterBuilder?.let {
      filterList = it.build()
      // An empty filter program is passed as null, the same as when no filter was set. The side
      // arrays are still taken from the builder either way.
      if (filterList!!.isEmpty()) {
        filterList = null
      }
      filterIntList = it.intArray
      filterLongList = it.longArray
      filterFloatList = it.floatArray
      filterStringList = it.stringArray
    }
    // The chain is walked from this node back through prev_. Example: query(code) makes two nodes,
    // so the first pass stores code in fullList and the second pass reaches the root, whose first
    // int selects the query type.
    var cur: Query? = this
    while (cur != null) {
      // Base case.
      if (cur.prev_ == null) {
        // The root node holds only the type marker that query() put there, and its ints are never
        // added to fullList. If eval runs on a chain with no node besides the root, no code was
        // gathered and requireNotNull throws IllegalArgumentException.
        return when (QueryType.fromInt(cur.query_[0])) {
          QueryType.DSL ->
              computeDSL(
                  dm,
                  requireNotNull(fullList),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList)
        }
      }

      // The newest node's code becomes the start of fullList, and codes of older nodes are added
      // after it.
      if (fullList == null) {
        fullList = cur.query_
      } else {
        // Each element of this query's code is appended once, in order.
        for (code in cur.query_) {
          fullList = fullList!! + code
        }
      }
      cur = cur.prev_
    }
    return emptyList<Entity>().asSequence()
  }

  // 1 component to access
  inline fun <reified T : ComponentBase> forEach(noinline action: (Entity, T) -> Unit) {
    // Runs the query once and reads the component for each entity as it is visited. The instance
    // is borrowed from the data model's pool for T by entity id and filled by readIntoComponent.
    // The first failure stops the loop, so entities already visited have had action run and the
    // remaining ones are skipped.
    eval().forEach { entity ->
      val component: T =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            // The message starts from the class name and the entity, and adds attribute details
            // only when the exception carries an attribute id.
            val className = T::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        // Looks up the component's companion object through Java reflection. A
                        // missing field, a companion that is not a ComponentCompanion, or no
                        // metadata entry for the id all end as a null name. In each case the
                        // message falls back to the numeric id instead of failing again.
                        val companionInstance =
                            T::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        // attributeMetaData maps ids to pairs, and the second element of the pair
                        // is used as the display name.
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  // With a name found, the text reads for example: Failed to get component X for
                  // entity E. Error retrieving attribute: [Attribute: "pos"] from component: [X]:
                  // followed by the cause message. Without a name, the bracket shows Attribute ID
                  // followed by the number.
                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            // The original exception is kept as the cause. This throw is not caught by the catch
            // for Exception below, because sibling catch clauses cover only the try block.
            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            // Any other failure, such as one from the pool or from the read, gets a shorter
            // message without attribute details.
            throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
          }
      action(entity, component)
    }
  }

  // 2 components to access
  inline fun <reified A : ComponentBase, reified B : ComponentBase> forEach(
      noinline action: (Entity, A, B) -> Unit
  ) {
    // Both components are read before action runs. A is read first, so if it fails, B is never
    // read for that entity.
    eval().forEach { entity ->
      val a: A =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val className = A::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        val companionInstance =
                            A::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
          }
      // Read with the same error handling as A. A failure here ends the iteration after A has
      // already been read for this entity.
      val b: B =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val className = B::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        val companionInstance =
                            B::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
          }
      // action only sees an entity once every component read for it has succeeded.
      action(entity, a, b)
    }
  }

  // 3 components to access
  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase>
      forEach(noinline action: (Entity, A, B, C) -> Unit) {
    // Same flow with three components, read in A, B, C order. The first read that fails ends the
    // whole forEach.
    eval().forEach { entity ->
      val a: A =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val className = A::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        val companionInstance =
                            A::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
          }
      val b: B =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val className = B::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        val companionInstance =
                            B::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
          }
      val c: C =
          try {
            entity.readIntoComponent(
                entity.dataModel.getOrCreatePool(C::class).borrow(entity.id))
          } catch (e: GetComponentException) {
            val className = C::class.java.name
            val attributeId = e.attributeId
            val baseMessage = "Failed to get component $className for entity $entity"

            // If this is an attribute-level error, provide detailed information
            val finalMessage =
                if (attributeId != null) {
                  // Try to get the attribute name using reflection
                  val attributeName =
                      try {
                        val companionInstance =
                            C::class.java.getDeclaredField("Companion").get(null)
                                as? ComponentCompanion
                        companionInstance?.attributeMetaData()?.get(attributeId)?.second
                      } catch (ex: Exception) {
                        null
                      }

                  val attributeDisplay =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: $attributeId"

                  val detailedError =
                      "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                } else {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                }

            throw RuntimeException(finalMessage, e)
          } catch (e: Exception) {
            throw RuntimeException("Failed to get component ${C::class.java} for entity $entity", e)
          }
      action(entity, a, b, c)
    }
  }

  // 1 component to access
  inline fun <reified T : ComponentBase, R> map(crossinline transform: (Entity, T) -> R): List<R> {
    // The transform runs lazily per entity, but toList forces the whole sequence. Every entity is
    // therefore read and transformed before map returns, and a failure on any entity discards the
    // results gathered so far.
    return eval()
        .map { entity ->
          val component: T =
              try {
                entity.readIntoComponent(
                    entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
              } catch (e: GetComponentException) {
                val className = T::class.java.name
                val attributeId = e.attributeId
                val baseMessage = "Failed to get component $className for entity $entity"

                // If this is an attribute-level error, provide detailed information
                val finalMessage =
                    if (attributeId != null) {
                      // Try to get the attribute name using reflection
                      val attributeName =
                          try {
                            val companionInstance =
                                T::class.java.getDeclaredField("Companion").get(null)
                                    as? ComponentCompanion
                            companionInstance?.attributeMetaData()?.get(attributeId)?.second
                          } catch (ex: Exception) {
                            null
                          }

                      val attributeDisplay =
                          if (attributeName != null) "Attribute: \"$attributeName\""
                          else "Attribute ID: $attributeId"

                      val detailedError =
                          "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                      "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                    } else {
                      "$baseMessage: ${e.message ?: "Unknown error"}"
                    }

                throw RuntimeException(finalMessage, e)
              } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to get component ${T::class.java} for entity $entity", e)
              }
          // transform is crossinline because it is called inside the lambda passed to
          // Sequence.map.
          transform(entity, component)
        }
        .toList()
  }

  // 2 components to access
  inline fun <reified A : ComponentBase, reified B : ComponentBase, R> map(
      crossinline transform: (Entity, A, B) -> R
  ): List<R> {
    // Reads A and then B for each entity, and collects the transform results into a list in the
    // order the query returned the entities.
    return eval()
        .map { entity ->
          val a: A =
              try {
                entity.readIntoComponent(
                    entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
              } catch (e: GetComponentException) {
                val className = A::class.java.name
                val attributeId = e.attributeId
                val baseMessage = "Failed to get component $className for entity $entity"

                // If this is an attribute-level error, provide detailed information
                val finalMessage =
                    if (attributeId != null) {
                      // Try to get the attribute name using reflection
                      val attributeName =
                          try {
                            val companionInstance =
                                A::class.java.getDeclaredField("Companion").get(null)
                                    as? ComponentCompanion
                            companionInstance?.attributeMetaData()?.get(attributeId)?.second
                          } catch (ex: Exception) {
                            null
                          }

                      val attributeDisplay =
                          if (attributeName != null) "Attribute: \"$attributeName\""
                          else "Attribute ID: $attributeId"

                      val detailedError =
                          "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                      "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                    } else {
                      "$baseMessage: ${e.message ?: "Unknown error"}"
                    }

                throw RuntimeException(finalMessage, e)
              } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to get component ${A::class.java} for entity $entity", e)
              }
          val b: B =
              try {
                entity.readIntoComponent(
                    entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
              } catch (e: GetComponentException) {
                val className = B::class.java.name
                val attributeId = e.attributeId
                val baseMessage = "Failed to get component $className for entity $entity"

                // If this is an attribute-level error, provide detailed information
                val finalMessage =
                    if (attributeId != null) {
                      // Try to get the attribute name using reflection
                      val attributeName =
                          try {
                            val companionInstance =
                                B::class.java.getDeclaredField("Companion").get(null)
                                    as? ComponentCompanion
                            companionInstance?.attributeMetaData()?.get(attributeId)?.second
                          } catch (ex: Exception) {
                            null
                          }

                      val attributeDisplay =
                          if (attributeName != null) "Attribute: \"$attributeName\""
                          else "Attribute ID: $attributeId"

                      val detailedError =
                          "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                      "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                    } else {
                      "$baseMessage: ${e.message ?: "Unknown error"}"
                    }

                throw RuntimeException(finalMessage, e)
              } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to get component ${B::class.java} for entity $entity", e)
              }
          transform(entity, a, b)
        }
        .toList()
  }

  /**
   * Returns the first entity in result order together with its T component, or null when the query
   * matches nothing. Only that entity is wrapped and read, though eval still calls queryDSL once
   * for the whole query. A failure to read T throws rather than returning null.
   */
  inline fun <reified T : ComponentBase> first(): Pair<Entity, T>? {
    val entity = eval().firstOrNull() ?: return null
    try {
      return Pair(
          entity,
          entity.readIntoComponent(
              entity.dataModel.getOrCreatePool(T::class).borrow(entity.id)))
    } catch (e: GetComponentException) {
      val className = T::class.java.name
      val attributeId = e.attributeId
      val baseMessage = "Failed to get component $className for entity $entity"

      // If this is an attribute-level error, provide detailed information
      val finalMessage =
          if (attributeId != null) {
            // Try to get the attribute name using reflection
            val attributeName =
                try {
                  val companionInstance =
                      T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
                  companionInstance?.attributeMetaData()?.get(attributeId)?.second
                } catch (ex: Exception) {
                  null
                }

            val attributeDisplay =
                if (attributeName != null) "Attribute: \"$attributeName\""
                else "Attribute ID: $attributeId"

            val detailedError =
                "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
            "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
          } else {
            "$baseMessage: ${e.message ?: "Unknown error"}"
          }

      throw RuntimeException(finalMessage, e)
    } catch (e: Exception) {
      throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
    }
  }

  /**
   * Works like first, but reads A and then B for the first entity. It returns null only when
   * nothing matches, and a failed read throws.
   */
  inline fun <reified A : ComponentBase, reified B : ComponentBase> first_2():
      Triple<Entity, A, B>? {
    val entity = eval().firstOrNull() ?: return null
    val a: A =
        try {
          entity.readIntoComponent(
              entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val className = A::class.java.name
          val attributeId = e.attributeId
          val baseMessage = "Failed to get component $className for entity $entity"

          // If this is an attribute-level error, provide detailed information
          val finalMessage =
              if (attributeId != null) {
                // Try to get the attribute name using reflection
                val attributeName =
                    try {
                      val companionInstance =
                          A::class.java.getDeclaredField("Companion").get(null)
                              as? ComponentCompanion
                      companionInstance?.attributeMetaData()?.get(attributeId)?.second
                    } catch (ex: Exception) {
                      null
                    }

                val attributeDisplay =
                    if (attributeName != null) "Attribute: \"$attributeName\""
                    else "Attribute ID: $attributeId"

                val detailedError =
                    "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
              } else {
                "$baseMessage: ${e.message ?: "Unknown error"}"
              }

          throw RuntimeException(finalMessage, e)
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
        }
    val b: B =
        try {
          entity.readIntoComponent(
              entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val className = B::class.java.name
          val attributeId = e.attributeId
          val baseMessage = "Failed to get component $className for entity $entity"

          // If this is an attribute-level error, provide detailed information
          val finalMessage =
              if (attributeId != null) {
                // Try to get the attribute name using reflection
                val attributeName =
                    try {
                      val companionInstance =
                          B::class.java.getDeclaredField("Companion").get(null)
                              as? ComponentCompanion
                      companionInstance?.attributeMetaData()?.get(attributeId)?.second
                    } catch (ex: Exception) {
                      null
                    }

                val attributeDisplay =
                    if (attributeName != null) "Attribute: \"$attributeName\""
                    else "Attribute ID: $attributeId"

                val detailedError =
                    "Error retrieving attribute: [$attributeDisplay] from component: [$className]"
                "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
              } else {
                "$baseMessage: ${e.message ?: "Unknown error"}"
              }

          throw RuntimeException(finalMessage, e)
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
        }
    return Triple(entity, a, b)
  }

  /**
   * Counts the number of entities in the query.
   *
   * @return The number of entities.
   */
  fun count(): Int = eval().count()

  /**
   * Checks if any entities match the query.
   *
   * @return `true` if any entities are found, `false` otherwise.
   */
  fun any(): Boolean = eval().any()

  /**
   * Checks if no entities match the query.
   *
   * @return `true` if no entities are found, `false` if entities exist.
   */
  fun none(): Boolean = eval().none()

  /**
   * Builds the query into a reusable structure.
   *
   * The component, sort and filter lists are assembled once, so the result can be passed to
   * [Companion.eval] as many times as needed.
   *
   * @return A [BuiltQuery] that can be passed to [Companion.eval].
   */
  fun build(): BuiltQuery {
    // Assembles the same arrays as eval without running them, walking the chain in the same order.
    // A later sort or filter call installs a new builder, so it does not change a BuiltQuery
    // already returned.
    var cur: Query? = this
    var fullList: IntArray? = null
    var sortList: IntArray? = null
    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    sortBuilder?.let { sortList = it.build() }
    filterBuilder?.let {
      filterList = it.build()
      if (filterList!!.isEmpty()) {
        filterList = null
      }
      filterIntList = it.intArray
      filterLongList = it.longArray
      filterFloatList = it.floatArray
      filterStringList = it.stringArray
    }
    while (cur != null) {
      // Base case.
      if (cur.prev_ == null) {
        // The chain layout and the base case are the same as in eval, so a BuiltQuery holds
        // exactly what eval would pass to queryDSL. A root reached with no gathered code also
        // throws from requireNotNull here.
        when (QueryType.fromInt(cur.query_[0])) {
          QueryType.DSL ->
              return BuiltQuery(
                  requireNotNull(fullList),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList)
        }
      }

      if (fullList == null) {
        fullList = cur.query_
      } else {
        // Each element of this query's code is appended once, in order.
        for (code in cur.query_) {
          fullList = fullList!! + code
        }
      }
      cur = cur.prev_
    }
    throw Exception("Invalid query")
  }

  // Register an event handler to be called
  @Deprecated("Use Entity's registerEventListener instead")
  inline fun <reified T : EventArgs> registerEventListener(
      eventName: String,
      noinline listener: (Entity, T) -> Unit,
  ): QueryEventListenerManager<T> {
    // Hands this query, the event name and the listener to QueryEventListenerManager and returns
    // that manager. What gets registered, and when, is decided there.
    return QueryEventListenerManager(this, eventName, listener)
  }

  @Deprecated("Deprecated. Use Query's has API instead.")
  infix fun with(componentType: Int): Query {
    // Returns a new node chained onto this one and leaves this query unchanged. Example: q with 4
    // gives a node holding [4] whose prev_ is q, and eval then starts fullList with [4].
    return Query(this, intArrayOf(componentType))
  }

  @Deprecated("Deprecated. Use Query's has API instead.")
  infix fun with(componentTypes: Array<Int>): Query {
    // The boxed array is unboxed into a single node that holds all the ids.
    return Query(this, componentTypes.toIntArray())
  }

  // Companion object with the query construction helpers
  companion object {
    /**
     * Creates a query starting point with the given raw query code.
     *
     * @param code The raw query code.
     * @return A new [Query] instance.
     */
    fun query(code: IntArray): Query {
      // The inner node, whose prev_ is null, is the root that eval and build use to end their
      // walk, and its only int is the query type encoding. The outer node holds the code.
      return Query(Query(null, intArrayOf(QueryType.DSL.encoding)), code)
    }

    /**
     * Needs a DataModel from EntityContext; requireNotNull throws IllegalArgumentException when
     * none is set.
     */
    fun eval(preBuiltQuery: BuiltQuery): Sequence<Entity> =
        eval(requireNotNull(EntityContext.getDataModel()), preBuiltQuery)

    /**
     * Skips the chain walk and the builders and reuses the stored arrays on each call. There is no
     * size check on fullList here; it holds whatever build gathered.
     */
    fun eval(dm: DataModel, preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val fullList = preBuiltQuery.fullList
      val sortList = preBuiltQuery.sortList
      val filterList = preBuiltQuery.filterList
      val filterIntList = preBuiltQuery.filterIntList
      val filterLongList = preBuiltQuery.filterLongList
      val filterFloatList = preBuiltQuery.filterFloatList
      val filterStringList = preBuiltQuery.filterStringList
      // A null result from queryDSL becomes an empty sequence, as in computeDSL.
      return dm.queryDSL(
              fullList,
              sortList,
              filterList,
              filterIntList,
              filterLongList,
              filterFloatList,
              filterStringList)
          ?.asSequence()
          ?.map { Entity(dm, it) } ?: emptySequence<Entity>()
    }

    /**
     * Creates a new query using the specified query components.
     *
     * @param initializer Query builder configuration.
     * @return A new [Query] instance.
     */
    fun where(initializer: QueryBuilder.() -> Unit): Query {
      // The QueryBuilder's output becomes the code node of a fresh chain, so each where call
      // yields an independent Query.
      return query(QueryBuilder().apply(initializer).build())
    }

    /**
     * Creates a query code to check if entities have a set of components.
     *
     * @param componentTypes The component type IDs to check for.
     * @return An [IntArray] representing the query syntax.
     */
    fun has(vararg componentTypes: Int): IntArray {
      // The layout is opcode, then count, then ids. Example: has(3, 8) gives [HAS.encoding, 2, 3,
      // 8]. has() with no arguments gives a code of length two with a count of zero.
      return intArrayOf(QueryOpcode.HAS.encoding, componentTypes.size, *componentTypes)
    }

    /**
     * Creates a query code to check for components that have changed.
     *
     * @param componentTypes The component type IDs to check for changes.
     * @return An [IntArray] representing the query syntax.
     */
    fun changed(vararg componentTypes: Int): IntArray {
      // Same opcode, count and ids layout as has, but with the CHANGED opcode.
      return intArrayOf(QueryOpcode.CHANGED.encoding, componentTypes.size, *componentTypes)
    }

    /**
     * Creates a query to check for components that have changed since a specific version.
     *
     * @param componentTypes The component type IDs to check for changes.
     * @return An [IntArray] representing the query syntax.
     */
    fun changedSince(vararg componentTypes: Int): IntArray {
      // Same layout as has. No version number is added to the code here, only the opcode, the
      // count and the ids.
      return intArrayOf(
          QueryOpcode.CHANGED_SINCE.encoding, componentTypes.size, *componentTypes)
    }

    /**
     * Creates a query code to find children of entities with specific components.
     *
     * @param componentTypes The component type IDs to check for.
     * @return An [IntArray] representing the query syntax.
     */
    fun childrenOf(vararg componentTypes: Int): IntArray {
      // Same layout as has, but with the CHILDREN_OF opcode.
      return intArrayOf(QueryOpcode.CHILDREN_OF.encoding, componentTypes.size, *componentTypes)
    }

    /**
     * Creates a query to check if specific components have changed since a specific version.
     *
     * @param args Component type IDs alternating with their corresponding version numbers.
     * @return An [IntArray] representing the query syntax.
     */
    fun hasChangedSince(vararg args: Int): IntArray {
      // The count is the number of arguments passed, and all of them are copied in order after it.
      return intArrayOf(
          QueryOpcode.HAS_CHANGED_SINCE.encoding, args.size, *args)
    }

    /**
     * Creates a query to combine multiple queries with an OR operator.
     *
     * @param items Arrays representing other queries to combine.
     * @return An [IntArray] representing the combined query syntax.
     */
    fun or(vararg items: IntArray): IntArray {
      // The count is the number of sub-codes, not their total length, and the sub-codes follow
      // back to back. Example: or(has(1), has(2, 3)) gives [OR.encoding, 2, HAS.encoding, 1, 1,
      // HAS.encoding, 2, 2, 3], so each sub-code's own count is the only mark of where it ends.
      return intArrayOf(QueryOpcode.OR.encoding, items.size, *items.flatMap { it.toList() }.toIntArray())
    }

    /**
     * Creates a query to combine multiple queries with an AND operator.
     *
     * @param items Arrays representing other queries to combine.
     * @return An [IntArray] representing the combined query syntax.
     */
    fun and(vararg items: IntArray): IntArray {
      // Same layout as or, but with the AND opcode. Nested or and and codes can be passed as items
      // because they are plain IntArrays.
      return intArrayOf(QueryOpcode.AND.encoding, items.size, *items.flatMap { it.toList() }.toIntArray())
    }
  }
}
