/*
 * Defines an entity component that holds one enum setting, state, which defaults to
 * CREATOR_ONLY_VISIBLE and which CreatorVisibilitySystem reads to decide whether to hide an
 * entity's scene object. Each instance exposes the value through a delegated attribute. The
 * companion object publishes the layout metadata (key, primitive type, name and enum class) that
 * generic component code uses to read, write and name that attribute. The enum is stored as an INT
 * primitive, and the enum-class map lets that int be turned back into a CreatorVisibilityState.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

public class CreatorVisibility(
    `state`: CreatorVisibilityState = CreatorVisibilityState.CREATOR_ONLY_VISIBLE
) : ComponentBase() {
  override var `cachable`: Boolean = CB_EnableCaching

  init {
    this.initLayout(1)
  }

  public override fun `typeID`(): Int = creatorVisibilityTypeId

  public override fun `companion`(): ComponentCompanion = CreatorVisibility

  public override fun `companionUnsafe`(): ComponentCompanion = CreatorVisibility

  /**
   * The index 0 passed here is the attribute's slot: the same index that keyToIndex returns for
   * stateId, and the position of that key in attributeKeys_.
   */
  public var `state`: CreatorVisibilityState by
      EnumAttribute(stateId, this, 0, CreatorVisibilityState::class.java, `state`)

  public companion object : ComponentCompanion {
    private val creatorVisibilityTypeId: Int = R.id.creator_visibility_class

    // These are counts per primitive kind, and the single 1 stands for the single INT entry in
    // attributeTypes_; Dome puts its float count in the third slot instead.
    public val `attributeTypeCounts_`: IntArray = intArrayOf(1, 0, 0, 0)

    public val `attributeKeys_`: IntArray = intArrayOf(R.id.creator_visibility_state)

    public val `attributeTypes_`: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    public val `enumClassesMap_`: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.creator_visibility_state to CreatorVisibilityState::class.java)

    public val `keyStringToKeyIntMap_`: Map<String, Int> =
        mapOf("state" to R.id.creator_visibility_state)

    public val `attrMetaData_`: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.creator_visibility_state to Pair(RegisteredAttributeType.INT, "state"))

    public val `attributeNames_`: Array<String> = arrayOf("state")

    public override val `createDefaultInstance`: () -> CreatorVisibility = { CreatorVisibility() }

    public override val `id`: Int
      get() = creatorVisibilityTypeId

    public val `stateId`: Int = R.id.creator_visibility_state

    public val `stateData`: EnumAttributeData = EnumAttributeData(stateId)

    public override fun `attributeCount`(): Int = 1

    public override fun `attributeNames`(): Array<String> = attributeNames_

    // Maps a key id to its attribute index, and any key other than the state key gives -1.
    public override fun `keyToIndex`(key: Int): Int =
        when (key) {
          R.id.creator_visibility_state -> return 0
          else -> -1
        }

    public override fun `attributeTypeCounts`(): IntArray = attributeTypeCounts_

    public override fun `attributeKeys`(): IntArray = attributeKeys_

    public override fun `attributeTypes`(): IntArray = attributeTypes_

    public override fun `attributeMetaData`(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    public override fun `enumClassesMap`(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Returns null for any name other than "state".
    public override fun `keyStringToKeyIntMap`(`keyString`: String): Int? =
        `keyStringToKeyIntMap_`.get(keyString)
  }
}
