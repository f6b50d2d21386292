/*
 * Defines a component describing a named, typed volume whose two strings and two vectors are
 * stored through attribute delegates bound to slots 0 to 3 of the component's layout. The
 * companion supplies the registration tables: keys, primitive types, names, metadata and a
 * key-to-slot mapping. All of them list the four attributes in the same order as those slot
 * numbers. createDefaultInstance builds a volume with empty strings and zero vectors.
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

/**
 * Defines a spatial volume.
 *
 * @property name The name of the volume.
 * @property type The type of the volume.
 * @property offset The center point of the volume.
 * @property extents The size of the volume along each axis.
 */
class SceneVolume
@JvmOverloads
constructor(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0f, 0f, 0f),
    extents: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  // The layout has to exist before the attribute delegates are created.
  init {
    // The count 4 matches attributeCount() and the slot indices 0 to 3 passed to the delegates
    // below.
    initLayout(4)
  }

  // Each delegate takes its key, this owner, a slot index and an initial value; the slot index
  // must equal what keyToIndex returns for that key.
  var name: String by StringAttribute(nameId, this, 0, name)
  var type: String by StringAttribute(typeId, this, 1, type)
  var offset: Vector3 by Vector3Attribute(offsetId, this, 2, offset)
  var extents: Vector3 by Vector3Attribute(extentsId, this, 3, extents)

  companion object : ComponentCompanion {
    override val id = R.id.scene_volume_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 6, 2)
    // This array, attributeTypes_ and attributeNames_ all follow slot order, so index i in each
    // describes the same attribute.
    val attributeKeys_ =
        intArrayOf(
            R.id.scene_volume_name,
            R.id.scene_volume_type,
            R.id.scene_volume_offset,
            R.id.scene_volume_extents,
        )
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
    // Resolves a field name to its key; keyStringToKeyIntMap returns null for any name not listed
    // here.
    val keyStringToKeyIntMap_ =
        mapOf(
            "name" to R.id.scene_volume_name,
            "type" to R.id.scene_volume_type,
            "offset" to R.id.scene_volume_offset,
            "extents" to R.id.scene_volume_extents,
        )
    val attrMetaData_ =
        mapOf(
            R.id.scene_volume_name to Pair(RegisteredAttributeType.STRING, "name"),
            R.id.scene_volume_type to Pair(RegisteredAttributeType.STRING, "type"),
            R.id.scene_volume_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            R.id.scene_volume_extents to Pair(RegisteredAttributeType.VECTOR3, "extents"),
        )
    val attributeNames_ = arrayOf("name", "type", "offset", "extents")

    override fun attributeCount() = 4
    override fun attributeNames() = attributeNames_

    // Maps a key to its slot, for example offsetId gives 2; any unknown key gives -1.
    override fun keyToIndex(key: Int) =
        when (key) {
          nameId -> 0
          typeId -> 1
          offsetId -> 2
          extentsId -> 3
          else -> -1
        }

    override fun attributeTypeCounts() = attributeTypeCounts_
    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> SceneVolume = { SceneVolume() }

    // These keys are the same ids as attributeKeys_ and are read by the delegates and by
    // keyToIndex.
    val nameId = R.id.scene_volume_name
    val typeId = R.id.scene_volume_type
    val offsetId = R.id.scene_volume_offset
    val extentsId = R.id.scene_volume_extents

    val nameData = StringAttributeData(nameId)
    val typeData = StringAttributeData(typeId)
    val offsetData = Vector3AttributeData(offsetId)
    val extentsData = Vector3AttributeData(extentsId)
  }

  // Returns the companion id, so every instance reports the same type id.
  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
