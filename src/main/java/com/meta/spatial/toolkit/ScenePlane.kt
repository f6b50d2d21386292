/*
 * A component that stores a plane's name, type, offset and extents, with a companion describing
 * its layout to the component framework. The companion maps each attribute key to a slot from 0 to
 * 3. Its key, type and name arrays list the attributes in that same slot order, and its maps
 * resolve a name string or key to metadata. Each public property delegates to an attribute object
 * built with its key and slot, so reads and writes go through the storage that initLayout(4) sets
 * up.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

public class ScenePlane
@JvmOverloads
constructor(
    name: String = String(),
    type: String = String(),
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    extents: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int
      get() = sceneClassId

    /**
     * The constructor defaults give empty strings and zero vectors for the offset and extents.
     */
    override val createDefaultInstance: () -> ScenePlane = { ScenePlane() }
    /**
     * Must equal the slot count passed to initLayout and the length of each per-attribute array
     * below.
     */
    override fun attributeCount() = 4

    /**
     * Returns the slot in attributeKeys_ order, so offsetId gives 2; any other key, including
     * another component's id, gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        nameId -> return 0
        typeId -> return 1
        offsetId -> return 2
        extentsId -> return 3
        else -> return -1
      }
    }
    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun enumClassesMap() = enumClassesMap_

    override fun attributeMetaData() = attrMetaData_

    /**
     * The lookup is an exact string match, so "Offset" or an unknown name yields null.
     */
    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override fun attributeNames() = attributeNames_

    val nameId: Int = R.id.scene_plane_name

    val typeId: Int = R.id.scene_plane_type

    val offsetId: Int = R.id.scene_plane_offset

    val extentsId: Int = R.id.scene_plane_extents

    val nameData = StringAttributeData(nameId)

    val typeData = StringAttributeData(typeId)

    val offsetData = Vector3AttributeData(offsetId)

    val extentsData = Vector3AttributeData(extentsId)

    private val sceneClassId = R.id.scene_plane_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 6, 2)

    val attributeKeys_ =
        intArrayOf(
            R.id.scene_plane_name,
            R.id.scene_plane_type,
            R.id.scene_plane_offset,
            R.id.scene_plane_extents
        )

    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "name" to R.id.scene_plane_name,
            "type" to R.id.scene_plane_type,
            "offset" to R.id.scene_plane_offset,
            "extents" to R.id.scene_plane_extents
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.scene_plane_name to Pair(RegisteredAttributeType.STRING, "name"),
            R.id.scene_plane_type to Pair(RegisteredAttributeType.STRING, "type"),
            R.id.scene_plane_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            R.id.scene_plane_extents to Pair(RegisteredAttributeType.VECTOR3, "extents")
        )

    val attributeNames_: Array<String> = arrayOf("name", "type", "offset", "extents")
  }

  override fun typeID() = sceneClassId

  override fun companionUnsafe(): ComponentCompanion = Companion

  override fun companion(): ComponentCompanion = Companion

  public override var cachable: Boolean = CB_EnableCaching

  init {
    // Runs before the attribute properties below are created, because Kotlin runs initializers in
    // declaration order; the slots 0 to 3 that they use must fit within these 4.
    initLayout(4)
  }

  // The third argument is the slot index, which must match keyToIndex for the same key.
  private val nameAttribute: StringAttribute = StringAttribute(nameId, this, 0, name)

  public var name: String by nameAttribute

  private val typeAttribute: StringAttribute = StringAttribute(typeId, this, 1, type)

  public var type: String by typeAttribute

  private val offsetAttribute: Vector3Attribute = Vector3Attribute(offsetId, this, 2, offset)

  public var offset: Vector3 by offsetAttribute

  private val extentsAttribute: Vector3Attribute = Vector3Attribute(extentsId, this, 3, extents)

  public var extents: Vector3 by extentsAttribute
}
