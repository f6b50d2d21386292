/*
 * Defines a component holding one float attribute, fieldOfView, which defaults to 90. Each
 * instance stores the value through a FloatAttribute delegate bound to slot 0 of a one-slot
 * layout. The companion object supplies the fixed schema (keys, types, names and per-primitive
 * counts) that lets the component system find the attribute by integer key or by name.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class IsdkCurvedPanel(
    fieldOfView: Float = 90.0f
) : ComponentBase() {

  override var cachable : Boolean = CB_EnableCaching

  /**
   * Kotlin runs initializers in declaration order, so the one-slot layout is sized before the
   * delegate below binds to slot 0.
   */
  init {
    initLayout(1)
  }

  private val fieldOfViewDelegate = FloatAttribute(fieldOfViewId, this, 0, fieldOfView)

  var fieldOfView by fieldOfViewDelegate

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

    override val id = R.id.isdk_curved_panel_class

    override fun attributeCount(): Int = 1

    /**
     * Holds a count for each of four primitive groups, with a single 1 in total to match
     * attributeCount().
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)

    val attributeKeys_ =
        intArrayOf(R.id.isdk_curved_panel_field_of_view)

    val attributeTypes_ =
        intArrayOf(AttributePrimitive.FLOAT.ordinal)

    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            Pair("fieldOfView", R.id.isdk_curved_panel_field_of_view),
        )

    val attrMetaData_ =
        mapOf(
            Pair(R.id.isdk_curved_panel_field_of_view, RegisteredAttributeType.FLOAT to "fieldOfView"),
        )

    val attributeNames_ = arrayOf("fieldOfView")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns 0, the same slot index given to the FloatAttribute delegate. Any other key returns
     * -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        R.id.isdk_curved_panel_field_of_view -> return 0
      }

      return -1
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
     * For example, "fieldOfView" maps to the field-of-view id, and an unknown name returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Uses the constructor default, so the new instance has a fieldOfView of 90.
     */
    override val createDefaultInstance: () -> IsdkCurvedPanel = { IsdkCurvedPanel() }

    val fieldOfViewId = R.id.isdk_curved_panel_field_of_view

    val fieldOfViewData = FloatAttributeData(fieldOfViewId)
  }
}
