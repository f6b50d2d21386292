/*
 * Defines a component that holds one Boolean, enabled, which defaults to true.
 * InteractivityInputSystem reacts to changes in it by adding or removing an input listener on the
 * entity. The value lives in a BooleanAttribute at slot 0 of a one-slot layout. The companion
 * object gives the framework the key, the name "enabled" and a BOOLEAN registered type, while the
 * value is counted and typed as the INT storage primitive.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

class InteractivityInput(enabled: Boolean = true) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  private val enabledAttribute: BooleanAttribute

  init {
    // One slot is reserved before the attribute binds to index 0, which matches attributeCount().
    initLayout(1)
    this.enabledAttribute = BooleanAttribute(enabledId, this, 0, enabled)
  }

  var enabled: Boolean
    get() = enabledAttribute.getValue(this, ::enabled)
    set(value) {
      enabledAttribute.setValue(this, ::enabled, value)
    }

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return InteractivityInput
  }

  override fun companionUnsafe(): ComponentCompanion {
    return InteractivityInput
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.interactivity_input_class

    override val createDefaultInstance: () -> InteractivityInput = { InteractivityInput() }

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns 0 for the enabled key and -1 for any other key.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          enabledId -> 0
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
     * The Boolean is counted in the first entry and typed as INT below, although attrMetaData_
     * registers it as BOOLEAN.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.interactivity_input_enabled)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    val enabledId = R.id.interactivity_input_enabled
    /**
     * Empty, because this component has no enum attributes.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("enabled" to enabledId)
    val enabledData = BooleanAttributeData(enabledId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"))
    val attributeNames_ = arrayOf("enabled")
  }
}
