/*
 * Declares a component that holds a single Vector3 scale, which defaults to 1 on every axis. The
 * value lives in slot 0 of the ComponentBase layout through a delegated property, and the
 * companion object gives the matching metadata for lookup by id, by name or by index. ScaleLoader
 * builds this component from XML, and ScaleSystem copies it onto scene objects.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class Scale(
    scale: Vector3 = Vector3(1f, 1f, 1f),
) : ComponentBase() {

  init {
    // One slot, which the scale delegate and keyToIndex both use as index 0.
    initLayout(1)
  }

  override var cachable = CB_EnableCaching
  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion

  var scale by Vector3Attribute(scaleId, this, 0, scale)

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> Scale = { Scale() }

    override val id = R.id.scale_class

    val scaleId = R.id.scale_scale
    val scaleData: Vector3AttributeData = Vector3AttributeData(scaleId)

    // Three floats for the one Vector3 attribute.
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 3, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray = intArrayOf(scaleId)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "scale" to R.id.scale_scale,
        )
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_ = mapOf(scaleId to Pair(RegisteredAttributeType.VECTOR3, "scale"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    // Only scaleId maps to slot 0; any other key gives -1.
    override fun keyToIndex(key: Int): Int {
      return if (key == scaleId) {
        0
      } else -1
    }

    // Must agree with initLayout(1) and with the single entry in each array above.
    override fun attributeCount(): Int = 1

    val attributeNames_: Array<String> = arrayOf("scale")
    override fun attributeNames(): Array<String> = attributeNames_
  }
}
