/*
 * A component that holds two Vector2 attributes: dimensions, which defaults to 0.75 by 1.0, and
 * localOffset, which defaults to zero. The companion describes the schema to the component
 * runtime. It gives the attribute count, names, resource keys, primitive types and metadata, and
 * it maps name strings to keys. Each instance reserves two attribute slots and binds each property
 * to its slot through a Vector2Attribute delegate. The slot index must agree everywhere: 0 for
 * dimensions and 1 for localOffset, in keyToIndex, attributeKeys_, attributeNames_,
 * attributeTypes_ and the delegates.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class IsdkPanelDimensions
/**
 * Creates Java constructor overloads, so Java callers can leave out trailing arguments and get the
 * defaults.
 */
@JvmOverloads
constructor(
    dimensions: Vector2 = Vector2(0.75f, 1.0f),
    localOffset: Vector2 = Vector2(0.0f, 0.0f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    private val classId = R.id.isdk_panel_dimensions_class

    override val id: Int = classId

    override val createDefaultInstance: () -> IsdkPanelDimensions = { IsdkPanelDimensions() }

    /**
     * Must equal the slot count passed to initLayout and the length of each per-attribute array.
     */
    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps a resource key to its slot index and returns -1 for any key this component does not
     * own.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.isdk_panel_dimensions_dimensions -> 0
          R.id.isdk_panel_dimensions_local_offset -> 1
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
     * The order gives the index, and attrMetaData_ looks names up by that index.
     */
    val attributeNames_: Array<String> = arrayOf("dimensions", "localOffset")

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.isdk_panel_dimensions_dimensions,
            R.id.isdk_panel_dimensions_local_offset,
        )

    /**
     * One entry per slot, in slot order; both attributes are VECTOR2.
     */
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    /**
     * Lets string names from outside code resolve to resource keys; an unknown name gives null.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "dimensions" to R.id.isdk_panel_dimensions_dimensions,
            "localOffset" to R.id.isdk_panel_dimensions_local_offset,
        )

    /**
     * Companion properties are set up in the order they are written, so attributeNames_ has to
     * stay above this map, which reads from it.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_panel_dimensions_dimensions to
                Pair(RegisteredAttributeType.VECTOR2, attributeNames_[0]),
            R.id.isdk_panel_dimensions_local_offset to
                Pair(RegisteredAttributeType.VECTOR2, attributeNames_[1]),
        )

    val dimensionsId: Int = R.id.isdk_panel_dimensions_dimensions

    val dimensionsData: Vector2AttributeData = Vector2AttributeData(dimensionsId)

    val localOffsetId: Int = R.id.isdk_panel_dimensions_local_offset

    val localOffsetData: Vector2AttributeData = Vector2AttributeData(localOffsetId)
  }

  // Starts from the shared CB_EnableCaching setting; each instance can change it.
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  init {
    // This init block comes before the delegated properties, so the two slots exist before the
    // delegates store their constructor values in them.
    initLayout(2)
  }

  // Bound to slot 0 with the constructor value as its starting value; localOffset below uses slot
  // 1.
  var dimensions: Vector2 by Vector2Attribute(IsdkPanelDimensions.dimensionsId, this, 0, dimensions)

  var localOffset: Vector2 by
      Vector2Attribute(IsdkPanelDimensions.localOffsetId, this, 1, localOffset)
}
