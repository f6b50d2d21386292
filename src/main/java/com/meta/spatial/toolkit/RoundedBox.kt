/*
 * Declares an entity component that describes a rounded box by its min and max corners and a
 * per-axis corner radius, all stored as three Vector3 attributes. Instances keep their values in
 * the ComponentBase layout through delegated properties. The companion object supplies the shared
 * metadata (ids, types, names and counts) used to look attributes up by integer key, by string
 * name or by slot index. Every per-attribute list in the companion must keep the order min, max,
 * radius, matching the slots 0, 1 and 2 that the delegates use.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class RoundedBox
@JvmOverloads
constructor(
    min: Vector3 = Vector3(0f, 0f, 0f),
    max: Vector3 = Vector3(1f, 1f, 1f),
    radius: Vector3 = Vector3(0.1f, 0.1f, 0.1f)
) : ComponentBase() {

  init {
    // Reserves three attribute slots, so the index arguments of the delegates below and the
    // results of keyToIndex must stay within 0..2.
    initLayout(3)
  }

  override var cachable = CB_EnableCaching
  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion

  // Each delegate binds its attribute id to a fixed slot, seeded with the constructor argument;
  // with the defaults the box spans (0,0,0) to (1,1,1) with radius 0.1 on each axis.
  var min by Vector3Attribute(minId, this, 0, min)

  var max by Vector3Attribute(maxId, this, 1, max)

  var radius by Vector3Attribute(radiusId, this, 2, radius)

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> RoundedBox = { RoundedBox() }

    val URI: Uri = Uri.parse("mesh://roundedbox")

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    override val id = R.id.rounded_box_class

    val minId = R.id.rounded_box_min
    val minData: Vector3AttributeData = Vector3AttributeData(minId)

    val maxId = R.id.rounded_box_max
    val maxData: Vector3AttributeData = Vector3AttributeData(maxId)

    val radiusId = R.id.rounded_box_radius
    val radiusData: Vector3AttributeData = Vector3AttributeData(radiusId)

    // The third entry counts floats for Vector3 attributes: three attributes of three components
    // each gives 9, just as Scale's single Vector3 gives 3.
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 9, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray = intArrayOf(minId, maxId, radiusId)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "min" to R.id.rounded_box_min,
            "max" to R.id.rounded_box_max,
            "radius" to R.id.rounded_box_radius,
        )
    // An unknown name returns null rather than failing.
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_ =
        mapOf(
            minId to Pair(RegisteredAttributeType.VECTOR3, "min"),
            maxId to Pair(RegisteredAttributeType.VECTOR3, "max"),
            radiusId to Pair(RegisteredAttributeType.VECTOR3, "radius"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    // Maps an attribute id to its layout slot, and any other id gives -1.
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        minId -> 0
        maxId -> 1
        radiusId -> 2
        else -> -1
      }
    }

    override fun attributeCount(): Int = 3

    val attributeNames_: Array<String> = arrayOf("min", "max", "radius")
    override fun attributeNames(): Array<String> = attributeNames_
  }
}
