/*
 * Defines a component holding one string attribute, name, which defaults to "n/a". The instance
 * reads and writes the value through a StringAttribute delegate bound to slot 0. The companion
 * describes that single slot to the component framework by key, index, primitive kind and string
 * name. Every table in the companion lists the attribute in the same order, so slot 0, index 0
 * from keyToIndex and position 0 of the key, type and name arrays all refer to name.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class Named(
    name: String = "n/a"
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        // Runs before the name delegate below is built, since Kotlin runs initializers in
        // declaration order; the slot count here must equal attributeCount.
        initLayout(1)
    }

    var name: String by StringAttribute(nameId, this, 0, name)

    override fun typeID(): Int = id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    companion object : ComponentCompanion {
        override val id = R.id.named_class
        /**
         * Only the fourth entry is nonzero, counting the one string attribute, whereas Panel and
         * PanelClickState count their int attributes in the first entry.
         */
        val attributeTypeCounts_ = intArrayOf(0, 0, 0, 1)
        val attributeKeys_ = intArrayOf(R.id.named_name)
        val attributeTypes_ = intArrayOf(AttributePrimitive.STRING.ordinal)
        val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()
        val keyStringToKeyIntMap_ = mapOf("name" to R.id.named_name)
        val attrMetaData_ =
            mapOf(R.id.named_name to Pair(RegisteredAttributeType.STRING, "name"))
        val attributeNames_ = arrayOf("name")
        override val createDefaultInstance: () -> Named = { Named() }
        val nameId = R.id.named_name
        val nameData = StringAttributeData(nameId)

        override fun attributeCount(): Int = 1

        override fun attributeNames(): Array<String> =
            attributeNames_

        /**
         * Maps a key id to its slot index, returning -1 for any key this component does not own.
         */
        override fun keyToIndex(key: Int): Int =
            when (key) {
                R.id.named_name -> 0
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
