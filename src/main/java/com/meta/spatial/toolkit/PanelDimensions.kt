/*
 * Defines an ECS component that holds one Vector2 attribute, dimensions, which defaults to 0.75 by
 * 1. The companion supplies the layout metadata the component base reads: attribute count, keys,
 * types, per-primitive counts and name lookups. All of this metadata describes the single
 * dimensions slot at index 0. Each instance reserves that one slot in init and exposes it through
 * a Vector2Attribute delegate.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class PanelDimensions(
    dimensions: Vector2 = Vector2(0.75f, 1f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    /**
     * This resource id serves as the component's type id and is also what typeID returns.
     */
    private val dimensionsClassId: Int = R.id.panel_dimensions_class

    override val id: Int
      get() = dimensionsClassId

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)
    val attributeKeys_: IntArray = intArrayOf(R.id.panel_dimensions_dimensions)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR2.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("dimensions" to R.id.panel_dimensions_dimensions)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.panel_dimensions_dimensions to Pair(RegisteredAttributeType.VECTOR2, "dimensions"))

    /**
     * Must agree with attributeNames_, keyToIndex and the initLayout(1) call, which all describe
     * exactly one attribute.
     */
    override fun attributeCount(): Int {
        return 1
    }

    val attributeNames_: Array<String> = arrayOf("dimensions")

    override fun attributeNames(): Array<String> {
        return attributeNames_
    }

    // Maps an attribute key to its slot in the component layout, or -1 if unknown.
    override fun keyToIndex(key: Int): Int {
        return when (key) {
            R.id.panel_dimensions_dimensions -> 0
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

    override fun keyStringToKeyIntMap(keyString: String): Int? {
        return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Produces an instance with the default 0.75 by 1 dimensions.
     */
    override val createDefaultInstance: () -> PanelDimensions = { PanelDimensions() }

    val dimensionsId: Int = R.id.panel_dimensions_dimensions

    val dimensionsData: Vector2AttributeData = Vector2AttributeData(dimensionsId)
  }

    /**
     * Starts from the shared CB_EnableCaching setting.
     */
    override var cachable: Boolean = CB_EnableCaching

    init {
        // Kotlin runs initializers in textual order, so this layout is set up before the
        // dimensions delegate below is built with slot 0.
        initLayout(1)
    }

    /**
     * Reads and writes go through slot 0 under key dimensionsId, and the constructor argument
     * supplies the starting value.
     */
    var dimensions: Vector2 by Vector2Attribute(dimensionsId, this, 0, dimensions)

    override fun typeID(): Int {
        return dimensionsClassId
    }

    /**
     * companion and companionUnsafe both return this same companion object.
     */
    override fun companion(): ComponentCompanion {
        return PanelDimensions.Companion
    }

    override fun companionUnsafe(): ComponentCompanion {
        return PanelDimensions.Companion
    }
}
