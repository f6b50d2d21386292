/*
 * Defines an entity component holding one enum attribute, the visibility state, which defaults to
 * INHERIT. Each instance keeps the value through an EnumAttribute delegate at slot 0. The
 * companion publishes the fixed schema (key, primitive type, enum class, name and index) through
 * which the component system creates the component and looks up its attribute.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class VisibilityState(state: VisibilityStateValue = VisibilityStateValue.INHERIT) :
    ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Runs before the state delegate is built, since Kotlin initializes in declaration order, and
    // lays out the single slot 0 that the delegate uses.
    initLayout(1)
  }

  var state: VisibilityStateValue by
      EnumAttribute(stateId, this, 0, VisibilityStateValue::class.java, state)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.visibility_state_class

    override val createDefaultInstance: () -> VisibilityState = { VisibilityState() }

    /**
     * The one enum attribute is counted in the first category, matching its INT primitive in
     * attributeTypes_.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeCount(): Int = 1

    val attributeKeys_ = intArrayOf(R.id.visibility_state_state)

    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)

    override fun attributeTypes(): IntArray = attributeTypes_

    /**
     * Ties the state key to VisibilityStateValue, the enum class behind its stored INT.
     */
    val enumClassesMap_ = mapOf(R.id.visibility_state_state to VisibilityStateValue::class.java)

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_ = mapOf("state" to R.id.visibility_state_state)

    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_[keyString]

    /**
     * Only the state id resolves, to slot 0; any other key, the class id included, gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.visibility_state_state -> 0
          else -> -1
        }

    val attrMetaData_ =
        mapOf(
            R.id.visibility_state_state to
                Pair(RegisteredAttributeType.INT, "state"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    val attributeNames_ = arrayOf("state")

    override fun attributeNames(): Array<String> = attributeNames_

    val stateId = R.id.visibility_state_state

    val stateData = EnumAttributeData(stateId)
  }
}
