/*
 * Defines a marker component with no attributes; its presence on an entity flags it for
 * locomotion. The companion supplies empty attribute tables and a type ID from resources. Both
 * companion accessors return the same Companion object, so the component system can create default
 * instances and look up metadata.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Indicates that the locomotion system and/or custom implementations are allowed to try to
 * locomote this entity.
 */
class SupportsLocomotion() : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        // Passes 0 to match attributeCount, since the component carries no attributes.
        initLayout(0)
    }

    override fun typeID(): Int {
        return id
    }

    override fun companion(): ComponentCompanion {
        return Companion
    }

    override fun companionUnsafe(): ComponentCompanion {
        return Companion
    }

    companion object Companion : ComponentCompanion {
        override val createDefaultInstance: () -> SupportsLocomotion = { SupportsLocomotion() }
        override val id: Int = R.id.supports_locomotion_class

        override fun attributeCount(): Int = 0

        /**
         * Four zeros, because no attribute of any counted type exists.
         */
        val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 0)

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        val attributeKeys_: IntArray = intArrayOf()

        override fun attributeKeys(): IntArray = attributeKeys_

        val attributeNames_: Array<String> = arrayOf()

        override fun attributeNames(): Array<String> = attributeNames_

        val attributeTypes_: IntArray = intArrayOf()

        override fun attributeTypes(): IntArray = attributeTypes_

        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        val keyStringToKeyIntMap_: Map<String, Int> = emptyMap()

        /**
         * Always returns null, because the key map is empty.
         */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = emptyMap()

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
            attrMetaData_

        /**
         * Returns -1 for every key, since there is no attribute index to map to.
         */
        override fun keyToIndex(key: Int): Int = -1
    }
}
