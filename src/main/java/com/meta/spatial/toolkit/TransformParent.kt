/*
 * Component holding a single entity attribute that names the entity a Transform is applied
 * relative to. Each instance delegates its entity property to an EntityAttribute at index 0. The
 * companion supplies the registry metadata: the type id, one attribute key with ENTITY type, the
 * name-to-key mapping, and a factory for a default instance.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Entity's parent in relation to which the Transform is applied. */
class TransformParent(
    entity: Entity =
        Entity.Companion.nullEntity(),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int {
    return typeId
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  init {
    // Runs before the entity delegate below is created, because Kotlin runs initializers in
    // declaration order; the 1 matches attributeCount().
    this.initLayout(1)
  }

  /**
   * Reads and writes attribute slot 0 under entityId, and defaults to nullEntity() when no parent
   * is given.
   */
  var entity: Entity by EntityAttribute(entityId, this, 0, entity)

  companion object : ComponentCompanion {
    private val typeId: Int = R.id.transform_parent_class
    override val id: Int
      get() = typeId

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    // Only the entity key maps to a slot; any other key gives -1.
    override fun keyToIndex(key: Int): Int = if (key == entityId) 0 else -1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    // These arrays and maps all describe the same single attribute, so adding one means changing
    // each of them together with attributeCount().
    val attributeTypeCounts_ = intArrayOf(0, 1, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.transform_parent_entity)
    val attributeTypes_ = intArrayOf(AttributePrimitive.ENTITY.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("entity" to R.id.transform_parent_entity)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.transform_parent_entity to Pair(RegisteredAttributeType.ENTITY, "entity"))
    val attributeNames_: Array<String> = arrayOf("entity")

    // Factory for a fresh instance, whose parent is nullEntity().
    override val createDefaultInstance: () -> TransformParent = { TransformParent() }

    val entityId: Int = R.id.transform_parent_entity
    val entityData = EntityAttributeData(entityId)
  }
}
