/*
 * Defines a box collider component that holds two Vector3 attributes, a size and an offset, stored
 * in attribute slots 0 and 1. The companion supplies the metadata that ties each attribute key,
 * name and type to those slots. The slot order used by the delegates, the key, type and name
 * arrays, and keyToIndex must therefore stay the same.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class IsdkBoxCollider
@JvmOverloads
constructor(
    size: Vector3 = Vector3(0.1f, 0.1f, 0.1f),
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Reserves two attribute slots, matching attributeCount and the indices 0 and 1 passed to the
    // delegates below.
    initLayout(2)
  }

  // Reads and writes go through the attribute in slot 0 under sizeId, and the constructor argument
  // only sets its starting value.
  var size by Vector3Attribute(IsdkBoxCollider.Companion.sizeId, this, 0, size)
  var offset by Vector3Attribute(IsdkBoxCollider.Companion.offsetId, this, 1, offset)

  override fun typeID(): Int = IsdkBoxCollider.Companion.id

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_box_collider_class
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)
    val attributeKeys_: IntArray = intArrayOf(R.id.isdk_box_collider_size, R.id.isdk_box_collider_offset)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("size" to R.id.isdk_box_collider_size, "offset" to R.id.isdk_box_collider_offset)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(R.id.isdk_box_collider_size to Pair(RegisteredAttributeType.VECTOR3, "size"), R.id.isdk_box_collider_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"))
    override fun attributeCount(): Int = 2
    val attributeNames_: Array<String> = arrayOf("size", "offset")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps an attribute key to its slot, and any key that does not belong to this component gives
     * -1.
     */
    override fun keyToIndex(key: Int): Int = when (key) {
      R.id.isdk_box_collider_size -> 0
      R.id.isdk_box_collider_offset -> 1
      else -> -1
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>> > = enumClassesMap_

    /**
     * Returns null for any name other than "size" or "offset".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Builds an instance with the constructor defaults.
     */
    override val createDefaultInstance: () -> IsdkBoxCollider = {IsdkBoxCollider()}
    val sizeId: Int = R.id.isdk_box_collider_size
    val offsetId: Int = R.id.isdk_box_collider_offset
    val sizeData: Vector3AttributeData = Vector3AttributeData(sizeId)
    val offsetData: Vector3AttributeData = Vector3AttributeData(offsetId)
  }
  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

}
