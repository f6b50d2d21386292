/*
 * Defines an entity component that carries two integer bitmasks: the current microgesture state
 * and the microgestures that changed. These are stored in attribute slots 0 and 1. The companion
 * holds the lookup tables the component framework uses to map resource ids, names, slot indices
 * and types onto each other. Every table lists the two attributes in the same order, so adding one
 * means updating all of them together. An instance made with no arguments starts with both masks
 * at zero.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Microgestures @JvmOverloads constructor(microgestureState: Int = 0, changedMicrogestures: Int = 0) : ComponentBase() {
    override var cachable = CB_EnableCaching
    init {
        // This runs before the property delegates below, since Kotlin initializes in declaration
        // order. That way the two-slot layout already exists when each IntAttribute binds to its
        // slot index.
        initLayout(2)
    }
    var microgestureState: Int by IntAttribute(microgestureStateId, this, 0, microgestureState)
    var changedMicrogestures: Int by IntAttribute(changedMicrogesturesId, this, 1, changedMicrogestures)

    companion object : ComponentCompanion {
        val attributeTypeCounts_ = intArrayOf(2,0,0,0,)
        val attributeKeys_ = intArrayOf(R.id.microgestures_microgesture_state,R.id.microgestures_changed_microgestures,)
        val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal,AttributePrimitive.INT.ordinal,)

        val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
        val keyStringToKeyIntMap_ = mapOf<String, Int>("microgestureState" to R.id.microgestures_microgesture_state,"changedMicrogestures" to R.id.microgestures_changed_microgestures,)
        val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(R.id.microgestures_microgesture_state to Pair(RegisteredAttributeType.INT, "microgestureState"),R.id.microgestures_changed_microgestures to Pair(RegisteredAttributeType.INT, "changedMicrogestures"),)
        val attributeNames_ = arrayOf("microgestureState","changedMicrogestures",)
        override val createDefaultInstance: () -> Microgestures = { Microgestures() }
        override val id = R.id.microgestures_class
        override fun attributeCount() = 2
        override fun attributeNames() = attributeNames_
        override fun keyToIndex(key: Int) =
            when (key) {
                R.id.microgestures_microgesture_state -> 0
                R.id.microgestures_changed_microgestures -> 1
                else -> -1}
        override fun attributeTypeCounts()= attributeTypeCounts_
        override fun attributeKeys() = attributeKeys_
        override fun attributeTypes() = attributeTypes_
        override fun attributeMetaData() = attrMetaData_
        override fun enumClassesMap() = enumClassesMap_
        // Returns null for a name that is not one of the two attribute names.
        override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]

        val microgestureStateId = R.id.microgestures_microgesture_state
        val changedMicrogesturesId = R.id.microgestures_changed_microgestures
        val microgestureStateData = IntAttributeData(microgestureStateId)
        val changedMicrogesturesData = IntAttributeData(changedMicrogesturesId)
    }
    override fun typeID() = Companion.id

    override fun companion() = Companion
    override fun companionUnsafe() = Companion
}
