/*
 * Defines a component that describes a box by its min and max corners, stored as two Vector3
 * attributes in slots 0 and 1. The companion carries the static schema for those slots, a mesh URI
 * for boxes and Mesh as a dependent type. Each instance binds min and max to attribute objects
 * created at the matching indices.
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

/**
 * Both corners default to the origin, so a box built with no arguments has min equal to max.
 */
class Box @JvmOverloads constructor(min: Vector3 = Vector3(0f, 0f, 0f), max: Vector3 = Vector3(0f, 0f, 0f)) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.box_class

    /** Mesh resource Uri for Box components */
    val URI: Uri = Uri.parse("mesh://box")

    val minId: Int = R.id.box_min

    val maxId: Int = R.id.box_max

    val minData = Vector3AttributeData(minId)

    val maxData = Vector3AttributeData(maxId)

    // Resolves to the top-level Box mesh helper with its default argument
    override val createDefaultInstance: () -> Box = { Box() }

    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The indices returned here must equal the slot numbers given to minAttribute and
     * maxAttribute. Any other key yields -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.box_min -> 0
        R.id.box_max -> 1
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Reports Mesh's type id as the only dependent of this component.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    /**
     * The 6 in the third position goes with the two VECTOR3 attributes. Keep these counts in step
     * with attributeTypes_ whenever attributes are added or retyped.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.box_min, R.id.box_max)

    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal)

    val attrMetaData_ =
        mapOf<Int, Pair<RegisteredAttributeType, String>>(
            R.id.box_min to Pair(RegisteredAttributeType.VECTOR3, "min"),
            R.id.box_max to Pair(RegisteredAttributeType.VECTOR3, "max")
        )

    /**
     * This map is empty because neither attribute is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("min" to R.id.box_min, "max" to R.id.box_max)

    val attributeNames_: Array<String> = arrayOf("min", "max")
  }

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  /**
   * This block runs before the attribute fields below, so the two-slot layout exists before min
   * and max claim slots 0 and 1. The count must equal attributeCount().
   */
  init {
    initLayout(2)
  }

  private val minAttribute: Vector3Attribute = Vector3Attribute(minId, this, 0, min)

  private val maxAttribute: Vector3Attribute = Vector3Attribute(maxId, this, 1, max)

  /**
   * Assigning a new Vector3 stores it through the attribute in slot 0 rather than in a backing
   * field.
   */
  var min: Vector3 by minAttribute

  var max: Vector3 by maxAttribute
}
