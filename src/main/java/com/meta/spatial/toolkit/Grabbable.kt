/*
 * Marks an entity as grabbable and holds five settings: whether grabbing is enabled, the grab
 * type, whether it is currently grabbed, and a minimum and maximum height. Each property is a
 * delegate that stores its value in a numbered attribute slot reserved by initLayout. The
 * companion gives the engine a fixed schema for these slots. That schema includes keys, storage
 * primitives, names, enum classes and metadata, and every table lists the attributes in the same
 * order so a slot index, key and name always agree.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Components that need to move on grab should be tagged with this component.
 *
 * isGrabbed, minHeight, and maxHeight are stored as attributes alongside enabled and type.
 */
class Grabbable
@JvmOverloads
constructor(
    enabled: Boolean = true,
    type: GrabbableType = GrabbableType.FACE,
    isGrabbed: Boolean = false,
    minHeight: Float = -Float.MAX_VALUE,
    maxHeight: Float = Float.MAX_VALUE,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs init blocks and property initializers in textual order, so the layout exists
  // before the delegates below are built; keep this block above them.
  init {
    // five attributes: enabled, type, isGrabbed, minHeight, maxHeight
    initLayout(5)
  }

  // The third argument is the slot index, and it must match keyToIndex (enabled 0 through
  // maxHeight 4).
  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)
  var type: GrabbableType by EnumAttribute(typeId, this, 1, GrabbableType::class.java, type)
  var isGrabbed: Boolean by BooleanAttribute(isGrabbedId, this, 2, isGrabbed)
  var minHeight: Float by FloatAttribute(minHeightId, this, 3, minHeight)
  var maxHeight: Float by FloatAttribute(maxHeightId, this, 4, maxHeight)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.grabbable_class

    /**
     * Entries sum to five, the attribute count; 3 and 2 match the three INT-stored and two
     * FLOAT-stored entries in attributeTypes_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 2, 0)

    /**
     * Listed in slot order, the same order as attributeNames_ and keyToIndex.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.grabbable_enabled,
            R.id.grabbable_type,
            R.id.grabbable_is_grabbed,
            R.id.grabbable_min_height,
            R.id.grabbable_max_height,
        )

    /**
     * Both Booleans and the enum are stored as INT primitives, while attrMetaData_ still reports
     * the Booleans as BOOLEAN.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    /**
     * Only type needs an enum class, which is used to map its stored INT back to a GrabbableType.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.grabbable_type to GrabbableType::class.java)

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "enabled" to R.id.grabbable_enabled,
            "type" to R.id.grabbable_type,
            "isGrabbed" to R.id.grabbable_is_grabbed,
            "minHeight" to R.id.grabbable_min_height,
            "maxHeight" to R.id.grabbable_max_height,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.grabbable_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            R.id.grabbable_type to Pair(RegisteredAttributeType.INT, "type"),
            R.id.grabbable_is_grabbed to Pair(RegisteredAttributeType.BOOLEAN, "isGrabbed"),
            R.id.grabbable_min_height to Pair(RegisteredAttributeType.FLOAT, "minHeight"),
            R.id.grabbable_max_height to Pair(RegisteredAttributeType.FLOAT, "maxHeight"),
        )

    /**
     * Must equal initLayout(5) and the length of every per-attribute array here.
     */
    override fun attributeCount(): Int {
      return 5
    }

    val attributeNames_: Array<String> =
        arrayOf("enabled", "type", "isGrabbed", "minHeight", "maxHeight")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Returns -1 for a key that does not belong to this component; for example,
     * grabbable_min_height gives 3, the slot used by minHeight's FloatAttribute.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.grabbable_enabled -> 0
        R.id.grabbable_type -> 1
        R.id.grabbable_is_grabbed -> 2
        R.id.grabbable_min_height -> 3
        R.id.grabbable_max_height -> 4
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
     * Exact, case-sensitive match on the names in keyStringToKeyIntMap_; any other string gives
     * null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Uses every constructor default: enabled, FACE, not grabbed, unbounded heights.
     */
    override val createDefaultInstance: () -> Grabbable = { Grabbable() }

    /**
     * These ids are read by the instance delegates, which can see them because the companion is
     * initialized before any instance.
     */
    val enabledId: Int = R.id.grabbable_enabled
    val typeId: Int = R.id.grabbable_type
    val isGrabbedId: Int = R.id.grabbable_is_grabbed
    val minHeightId: Int = R.id.grabbable_min_height
    val maxHeightId: Int = R.id.grabbable_max_height

    /**
     * One data descriptor per attribute, each keyed by the same id as its delegate.
     */
    val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)
    val typeData: EnumAttributeData = EnumAttributeData(typeId)
    val isGrabbedData: BooleanAttributeData = BooleanAttributeData(isGrabbedId)
    val minHeightData: FloatAttributeData = FloatAttributeData(minHeightId)
    val maxHeightData: FloatAttributeData = FloatAttributeData(maxHeightId)
  }
}
