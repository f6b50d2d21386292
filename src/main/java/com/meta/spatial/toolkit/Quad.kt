/*
 * Defines an entity component holding two 2D corner points, min and max, with defaults (0,0) and
 * (1,1). Each instance stores its values through Vector2Attribute delegates bound to a slot index.
 * The companion object publishes the static schema that the component system reads to look up
 * attributes: ids, names, types and the key-to-slot mapping. The slot indices, key lists and name
 * arrays must stay in the same order, and the companion reports Mesh as a dependent component.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * A class that represents a Quad with Mesh Components
 *
 * Example:
 * ```
 * Entity.create(listOf(Quad(Vector2(0.0f, 0.0f), Vector2(1.0f, 1.0f))))
 * ```
 */
public class Quad
/**
 * JvmOverloads gives Java callers the no-argument, one-argument and two-argument constructor
 * forms, using the Kotlin defaults for any argument left out.
 */
@JvmOverloads
constructor(min: Vector2 = Vector2(0.0f, 0.0f), max: Vector2 = Vector2(1.0f, 1.0f)) :
    ComponentBase() {
  // Slot 0 must match keyToIndex(minId) and position 0 of attributeKeys_, attributeTypes_ and
  // attributeNames_.
  public var min: Vector2 by Vector2Attribute(minId, this, 0, min)
  // Slot 1 stays in step with the maxId entries in the companion tables.
  public var max: Vector2 by Vector2Attribute(maxId, this, 1, max)

  init {
    // Reserves the two attribute slots; this count must equal attributeCount().
    initLayout(2)
  }

  override var cachable: Boolean = CB_EnableCaching

  public override fun typeID(): Int = componentClassId

  public override fun companion(): ComponentCompanion = Companion

  public override fun companionUnsafe(): ComponentCompanion = Companion

  public companion object : ComponentCompanion {
    public val URI: Uri = Uri.parse("mesh://quad")
    override val createDefaultInstance: () -> Quad = { Quad() }
    private val componentClassId: Int = R.id.quad_class

    override val id: Int get() = componentClassId

    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps an attribute key id to its slot index; any other key yields -1, so callers must check
     * for it.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          minId -> 0
          maxId -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "min" or "max".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    public val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)

    public val attributeKeys_: IntArray = intArrayOf(R.id.quad_min, R.id.quad_max)

    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(Pair("min", R.id.quad_min), Pair("max", R.id.quad_max))

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair(R.id.quad_min, Pair(RegisteredAttributeType.VECTOR2, "min")),
            Pair(R.id.quad_max, Pair(RegisteredAttributeType.VECTOR2, "max")),
        )

    public val attributeNames_: Array<String> = arrayOf("min", "max")

    public val minId: Int = R.id.quad_min

    public val maxId: Int = R.id.quad_max

    public val minData: Vector2AttributeData = Vector2AttributeData(minId)

    public val maxData: Vector2AttributeData = Vector2AttributeData(maxId)
  }
}
