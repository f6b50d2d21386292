/*
 * Defines an entity component with one boolean attribute, isVisible, which defaults to true. Each
 * instance reads and writes it through a BooleanAttribute delegate at slot 0. The companion
 * supplies the matching fixed schema of key, primitive type, name and index, which the component
 * system uses to create the component and look up its attribute.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

class Visible(isVisible: Boolean = true) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Lays out one slot before the isVisible delegate below is built, as Kotlin runs initializers
    // in declaration order.
    initLayout(1)
  }

  var isVisible: Boolean by BooleanAttribute(isVisibleId, this, 0, isVisible)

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
    override val id: Int = R.id.visible_class

    override val createDefaultInstance: () -> Visible = { Visible() }

    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeCount(): Int {
      return 1
    }

    val attributeKeys_ = intArrayOf(R.id.visible_is_visible)

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    /**
     * The boolean is stored as an INT primitive, while attrMetaData_ registers it as BOOLEAN.
     */
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    /**
     * Empty because this component has no enum attribute.
     */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    val keyStringToKeyIntMap_ = mapOf("isVisible" to R.id.visible_is_visible)

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Only isVisible resolves, to slot 0; unknown keys give -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.visible_is_visible -> 0
          else -> -1
        }

    val attrMetaData_ =
        mapOf(
            R.id.visible_is_visible to Pair(RegisteredAttributeType.BOOLEAN, "isVisible"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    val attributeNames_ = arrayOf("isVisible")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    val isVisibleId = R.id.visible_is_visible

    /**
     * Kept in the companion, so it is built once and shared by all instances.
     */
    val isVisibleData: BooleanAttributeData = BooleanAttributeData(isVisibleId)
  }
}
