/*
 * Defines an ECS component with a single entity-typed attribute that points at the root entity of
 * a GLXF scene tree. Each instance reserves one attribute slot, and the rootEntity property reads
 * and writes slot 0 through EntityAttribute. The companion object publishes the matching metadata,
 * meaning the key, name, type and counts, which lets the attribute be looked up by int key, by
 * string or by index.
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

/**
 * Component that tracks the root entity for the GLXF scene tree hierarchy.
 */
class GLXFRoot(rootEntity: Entity = Entity.nullEntity()) : ComponentBase() {
  /**
   * Taken from the shared CB_EnableCaching setting rather than fixed for this component.
   */
  override var cachable: Boolean = CB_EnableCaching

  init {
    // One slot, matching the single attribute at index 0; this block runs before the rootEntity
    // delegate is created because it is declared above it.
    this.initLayout(1)
  }

  /**
   * Reference to the root entity of the GLXF scene.
   */
  var rootEntity: Entity by EntityAttribute(rootEntityId, this, 0, rootEntity)

  /**
   * Returns the companion's id, so every instance reports the same type ID.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = GLXFRoot

  override fun companionUnsafe(): ComponentCompanion = GLXFRoot

  companion object : ComponentCompanion {
    override val id: Int = R.id.glxfroot_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(R.id.glxfroot_root_entity)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.ENTITY.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("rootEntity" to R.id.glxfroot_root_entity)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.glxfroot_root_entity to Pair(RegisteredAttributeType.ENTITY, "rootEntity"))

    override fun attributeCount(): Int = 1

    val attributeNames_: Array<String> = arrayOf("rootEntity")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Only the rootEntity key maps to index 0; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int = if (key == R.id.glxfroot_root_entity) 0 else -1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Default instances point at Entity.nullEntity() through the constructor's default argument.
     */
    override val createDefaultInstance: () -> GLXFRoot = { GLXFRoot() }

    val rootEntityId: Int = R.id.glxfroot_root_entity
    val rootEntityData: EntityAttributeData = EntityAttributeData(rootEntityId)
  }
}
