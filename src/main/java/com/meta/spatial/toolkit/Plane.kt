/*
 * Holds a plane's width and depth as two float attributes on a component, with companion metadata
 * that the component system uses to register, index and look up those attributes. Each property is
 * bound through FloatAttribute to a slot in a two-slot layout. Every metadata array, map and
 * keyToIndex must list width at index 0 and depth at index 1 to match those slots.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** This is a component that is used to create a plane mesh. */
class Plane(
    width: Float = 1.0f,
    depth: Float = 1.0f,
) : ComponentBase() {

  override var cachable = CB_EnableCaching

  /**
   * This block sits above the properties, so Kotlin runs initLayout(2) before the FloatAttribute
   * delegates for slots 0 and 1 are created.
   */
  init {
    initLayout(2)
  }

  var width: Float by FloatAttribute(widthId, this, 0, width)
  var depth: Float by FloatAttribute(depthId, this, 1, depth)

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    val URI: Uri = Uri.parse("mesh://plane")

    override val id: Int
      get() = classId

    val widthId: Int = R.id.plane_width
    val depthId: Int = R.id.plane_depth

    val widthData = FloatAttributeData(widthId)
    val depthData = FloatAttributeData(depthId)
    override val createDefaultInstance: () -> Plane = { Plane() }

    private val classId: Int = R.id.plane_class
    /**
     * The single nonzero entry, 2, equals the two float attributes declared below.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)
    val attributeKeys_: IntArray = intArrayOf(widthId, depthId)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * Any name other than "width" or "depth" misses this map, so keyStringToKeyIntMap returns
     * null.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("width" to widthId, "depth" to depthId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            widthId to (RegisteredAttributeType.FLOAT to "width"),
            depthId to (RegisteredAttributeType.FLOAT to "depth"),
        )
    val attributeNames_: Array<String> = arrayOf("width", "depth")

    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps an attribute key to its slot index: depthId gives 1, and an unknown key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          widthId -> 0
          depthId -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Reports Mesh's id as the only dependent type.
     */
    override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }
  }
}
