/*
 * Collects the nodes of one filter tree and the typed values its conditions use. The by overloads
 * hand an attribute id and this builder to an operation object, while not, isLocal and the and/or
 * combinators on FilterNode add further nodes; createNode and not keep nodeCount and lastCreated
 * up to date. build then climbs parent links from the last created node to the root, checks that
 * the tree holds every counted node, and turns it into the int array passed to the filtering
 * functions. The collected values are read back through the array getters.
 */
package com.meta.spatial.core

/** Used to build a filter tree. */
class FilterBuilder() {

  /**
   * One pool of values shared by every node of the tree; build passes it to generate.
   */
  internal val filterValues: FilterValues =
      FilterValues(mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf())
  /**
   * The most recently created node; build starts its search for the root here.
   */
  internal var lastCreated: FilterNode? = null
  /**
   * Compared with the size of the finished tree, so a node that was created but never joined into
   * it makes build fail.
   */
  internal var nodeCount: Int = 0

  /**
   * Null when no ints were collected; otherwise each read copies the list into a new array.
   */
  val intArray: IntArray?
    get() = filterValues.ints.takeIf { it.isNotEmpty() }?.toIntArray()

  val longArray: LongArray?
    get() = filterValues.longs.takeIf { it.isNotEmpty() }?.toLongArray()

  val floatArray: FloatArray?
    get() = filterValues.floats.takeIf { it.isNotEmpty() }?.toFloatArray()

  val stringArray: Array<String>?
    get() = filterValues.strings.takeIf { it.isNotEmpty() }?.toTypedArray()

  internal fun createNode(type: FilterNodeType): FilterNode {
    val filterNode = FilterNode(type, null, this)
    nodeCount++
    lastCreated = filterNode
    return filterNode
  }

  /** Use to connect a filter condition with an int attribute. */
  fun by(intData: IntAttributeData): ByIntFilterOperation = ByIntFilterOperation(intData.id, this)

  /** Use to connect a filter condition with a long attribute. */
  fun by(longData: LongAttributeData): ByLongFilterOperation =
      ByLongFilterOperation(longData.id, this)

  /** Use to connect a filter condition with a float attribute. */
  fun by(floatData: FloatAttributeData): ByFloatFilterOperation =
      ByFloatFilterOperation(floatData.id, this)

  /** Use to connect a filter condition with a boolean attribute. */
  fun by(boolData: BooleanAttributeData): ByBooleanFilterOperation =
      ByBooleanFilterOperation(boolData.id, this)

  /** Use to connect a filter condition with a string attribute. */
  fun by(stringData: StringAttributeData): ByStringFilterOperation =
      ByStringFilterOperation(stringData.id, this)

  /** Use to connect a filter condition with an enum attribute. */
  fun by(enumData: EnumAttributeData): ByEnumFilterOperation =
      ByEnumFilterOperation(enumData.id, this)

  /** Use to connect a filter condition with a UUID attribute. */
  fun by(uuidData: UUIDAttributeData): ByUUIDFilterOperation =
      ByUUIDFilterOperation(uuidData.id, this)

  /** Use to connect a filter condition with a Vector2 attribute. */
  fun by(vector2Data: Vector2AttributeData): ByVector2FilterOperation =
      ByVector2FilterOperation(vector2Data.id, 0, this)

  /** Use to connect a filter condition with a Vector3 attribute. */
  fun by(vector3Data: Vector3AttributeData): ByVector3FilterOperation =
      ByVector3FilterOperation(vector3Data.id, 0, this)

  /** Use to connect a filter condition with a Vector4 attribute. */
  fun by(vector4Data: Vector4AttributeData): ByVector4FilterOperation =
      ByVector4FilterOperation(vector4Data.id, 0, this)

  /** Use to connect a filter condition with a Pose attribute. */
  fun by(poseData: PoseAttributeData): ByPoseFilterOperation =
      ByPoseFilterOperation(poseData.id, 0, this)

  /** Use to connect a filter condition with a Map attribute. */
  fun <KeyType, ValueType> by(
      mapData: ExperimentalMapAttributeData<KeyType, ValueType>
  ): ByMapFilterOperation<KeyType, ValueType> = ByMapFilterOperation(mapData.id, this)

  /** Use to connect a filter condition with an Entity attribute. */
  fun by(entityData: EntityAttributeData): ByEntityFilterOperation =
      ByEntityFilterOperation(entityData.id, this)

  /** Use to connect a filter condition with a time attribute. */
  fun by(timeData: TimeAttributeData): ByTimeFilterOperation =
      ByTimeFilterOperation(timeData.id, this)

  /** Use to negate a filter. */
  infix fun not(filterNode: FilterNode): FilterNode {
    return FilterNode(FilterNodeType.NOT, null, this).apply { left = filterNode }.also {
      nodeCount++
      lastCreated = it
    }
  }

  /** Use to filter by the isLocal Flag. */
  fun isLocal(): IsLocalFilterNode = IsLocalFilterNode(this)

  internal fun build(): IntArray {
    // Throws when no node was created at all.
    var node = lastCreated ?: throw Exception("No root node found")
    while (true) {
      node = node.parent ?: break
    }
    // With two counted leaves joined by and, nodeCount is 3 and the AND root counts 3, so generate
    // runs; a third leaf created but left out gives 4 against 3 and throws.
    if (nodeCount == node.count()) {
      return node.generate(filterValues)
    } else {
      throw IllegalArgumentException("Invalid tree structure")
    }
  }
}
