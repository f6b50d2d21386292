/*
 * Declares an entity component with a single string attribute, type, which defaults to an empty
 * string. The property delegates to a StringAttribute in slot 0 of a one-slot layout. The
 * companion object publishes the matching static metadata: id, key, primitive type and name. The
 * framework uses this metadata to create, index and describe instances, so every array and map
 * below must stay consistent with that single slot.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class AvatarAttachment
@JvmOverloads
constructor(
    type: String = "",
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // One slot, matching attributeCount and the single delegate below.
    initLayout(1)
  }

  // Slot 0 must match keyToIndex and the first entry of attributeKeys_, attributeTypes_ and
  // attributeNames_.
  var type: String by StringAttribute(typeId, this, 0, type)

  override fun typeID(): Int {
    return AvatarAttachment.id
  }

  override fun companion(): ComponentCompanion {
    return AvatarAttachment
  }

  override fun companionUnsafe(): ComponentCompanion {
    return AvatarAttachment
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.avatar_attachment_class

    /**
     * The counts sum to 1, matching the single STRING entry in attributeTypes_.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 0, 1)
    val attributeKeys_ = intArrayOf(R.id.avatar_attachment_type)
    val attributeTypes_ = intArrayOf(AttributePrimitive.STRING.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("type" to R.id.avatar_attachment_type)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.avatar_attachment_type to Pair(RegisteredAttributeType.STRING, "type"))

    override fun attributeCount(): Int {
      return 1
    }

    val attributeNames_ = arrayOf("type")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Only R.id.avatar_attachment_type maps to slot 0; every other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.avatar_attachment_type -> 0
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * A name other than "type", such as "kind", returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val typeId = R.id.avatar_attachment_type

    val typeData = StringAttributeData(typeId)

    /**
     * The default instance has an empty type string.
     */
    override val createDefaultInstance = { AvatarAttachment() }
  }
}
