/*
 * Defines a component storing a click state as a single int attribute, with a typed ClickState
 * property layered on top. The raw value lives in slot 0 through an IntAttribute delegate, and
 * clickState converts between that int and a ClickState constant by ordinal, so the framework only
 * ever sees an int. The companion describes the one int slot by key, index, type and the name
 * "clickStateInternal". Unlike Panel, this component lists nothing in enumClassesMap.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class PanelClickState(
    clickStateInternal: Int = 0
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        initLayout(1)
    }

    /**
     * Any value written here directly must be a valid ClickState ordinal, since the clickState
     * getter indexes values() with it and throws for anything outside that range; the default 0
     * reads back as the first constant.
     */
    var clickStateInternal: Int by IntAttribute(clickStateInternalId, this, 0, clickStateInternal)

    override fun typeID(): Int = id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    // Stored as the enum ordinal in clickStateInternal.
    var clickState: ClickState
        get() = ClickState.values()[clickStateInternal]
        set(value) {
            // The ordinal follows ClickState's declaration order, so a constant at ordinal 2
            // stores 2, and reordering the constants changes what values already stored mean.
            clickStateInternal = value.ordinal
        }

    companion object : ComponentCompanion {
        override val id = R.id.panel_click_state_class
        val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
        val attributeKeys_ = intArrayOf(R.id.panel_click_state_click_state_internal)
        val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
        val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
        val keyStringToKeyIntMap_ =
            mapOf("clickStateInternal" to R.id.panel_click_state_click_state_internal)
        val attrMetaData_ =
            mapOf(
                R.id.panel_click_state_click_state_internal to
                    Pair(RegisteredAttributeType.INT, "clickStateInternal")
            )
        val attributeNames_ = arrayOf("clickStateInternal")
        override val createDefaultInstance: () -> PanelClickState = { PanelClickState() }
        val clickStateInternalId = R.id.panel_click_state_click_state_internal
        val clickStateInternalData = IntAttributeData(clickStateInternalId)

        override fun attributeCount(): Int = 1

        override fun attributeNames(): Array<String> =
            attributeNames_

        override fun keyToIndex(key: Int): Int =
            when (key) {
                R.id.panel_click_state_click_state_internal -> 0
                else -> -1
            }

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
            attrMetaData_

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        override fun keyStringToKeyIntMap(keyString: String): Int? =
            keyStringToKeyIntMap_[keyString]
    }
}
