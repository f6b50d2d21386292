/*
 * Marks an entity as grabbable through the Interaction SDK. enabled turns grabbing on or off, and
 * grabState is written by the ISDK while the entity is held. Both are stored as INT primitives in
 * slots 0 and 1; the companion's tables list them in that order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.RegisteredAttributeType

/** Whether an IsdkGrabbable is currently held. */
enum class IsdkGrabState {
  NotGrabbed,
  Grabbed,
}

/**
 * With no arguments, as createDefaultInstance calls it, the component starts enabled and
 * NotGrabbed.
 */
class IsdkGrabbable
@JvmOverloads
constructor(
    enabled: Boolean = true,
    grabState: IsdkGrabState = IsdkGrabState.NotGrabbed,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves the two slots that the delegates below use as indices 0 and 1; the count is kept
    // equal to attributeCount and to the total in attributeTypeCounts_.
    initLayout(2)
  }

  // The slot index here must match the index keyToIndex returns for the same key, or reads by key
  // and by property would hit different slots.
  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)
  var grabState: IsdkGrabState by
      EnumAttribute(grabStateId, this, 1, IsdkGrabState::class.java, grabState)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_grabbable_class
    val enabledId: Int = R.id.isdk_grabbable_enabled
    val grabStateId: Int = R.id.isdk_grabbable_grab_state

    /**
     * The first entry counts INT-stored attributes, as in IsdkPanelResize's comment, and covers
     * both enabled and grabState; the other three kinds are empty.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(enabledId, grabStateId)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)
    val attributeNames_: Array<String> = arrayOf("enabled", "grabState")
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(grabStateId to IsdkGrabState::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("enabled" to enabledId, "grabState" to grabStateId)
    /**
     * The registered type can differ from the storage: enabled registers as BOOLEAN though it is
     * stored as INT, and grabState registers as INT.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            grabStateId to Pair(RegisteredAttributeType.INT, "grabState"),
        )

    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Any key not belonging to this component gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          enabledId -> 0
          grabStateId -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * A name not in the map gives null, matching the components without attributes.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> IsdkGrabbable = { IsdkGrabbable() }
  }
}
