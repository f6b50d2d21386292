/*
 * Defines a component with two attributes: an int panel registration id that defaults to 0, and a
 * MeshCollision hit mode that defaults to LineTest. Both live in int slots, slot 0 and slot 1,
 * reached through IntAttribute and EnumAttribute delegates. The enum is stored as an int, and the
 * companion's enumClassesMap names the enum class for that slot. The companion's arrays, maps and
 * keyToIndex all list the two attributes in the same order, so adding or reordering one means
 * changing every table and the initLayout count together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Panel @JvmOverloads constructor(
    panelRegistrationId: Int = 0,
    hittable: MeshCollision = MeshCollision.LineTest
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        initLayout(2)
    }

    var panelRegistrationId: Int by IntAttribute(panelRegistrationIdId, this, 0, panelRegistrationId)

    var hittable: MeshCollision by
        EnumAttribute(hittableId, this, 1, MeshCollision::class.java, hittable)

    override fun typeID(): Int = id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    companion object : ComponentCompanion {
        override val id = R.id.panel_class
        /**
         * Both attributes count as ints here, including the enum, which is why the first entry is
         * 2.
         */
        val attributeTypeCounts_ = intArrayOf(2, 0, 0, 0)
        val attributeKeys_ = intArrayOf(R.id.panel_panel_registration_id, R.id.mesh_hittable)
        val attributeTypes_ =
            intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)
        /**
         * Only the hittable key has an entry, so slot 0 stays a plain int with no enum class
         * attached.
         */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
            mapOf(R.id.mesh_hittable to MeshCollision::class.java)
        /**
         * The string keys are "panel" and "hittable", not the property names, so looking up
         * "panelRegistrationId" returns null.
         */
        val keyStringToKeyIntMap_ =
            mapOf("panel" to R.id.panel_panel_registration_id, "hittable" to R.id.mesh_hittable)
        val attrMetaData_ =
            mapOf(
                R.id.panel_panel_registration_id to Pair(RegisteredAttributeType.INT, "panel"),
                R.id.mesh_hittable to Pair(RegisteredAttributeType.INT, "hittable")
            )
        val attributeNames_ = arrayOf("panel", "hittable")
        override val createDefaultInstance: () -> Panel = { Panel() }
        val panelRegistrationIdId = R.id.panel_panel_registration_id
        val hittableId = R.id.mesh_hittable
        val panelRegistrationIdData = IntAttributeData(panelRegistrationIdId)
        val hittableData = EnumAttributeData(hittableId)

        override fun attributeCount(): Int = 2

        override fun attributeNames(): Array<String> =
            attributeNames_

        override fun keyToIndex(key: Int): Int =
            when (key) {
                R.id.panel_panel_registration_id -> 0
                R.id.mesh_hittable -> 1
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
