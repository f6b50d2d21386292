/*
 * Defines a component that holds a dome's radius as a single float attribute, 950 by default. The
 * companion publishes the layout metadata that generic component code uses: one FLOAT attribute
 * under the dome radius key, named "radius", with no enums. It also publishes a mesh URI for the
 * dome and a dependents list naming Mesh.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** A component describing a dome mesh of the given [radius]; it depends on the [Mesh] component. */
public class Dome(`radius`: Float = 950.toFloat()) : ComponentBase() {
  override var `cachable`: Boolean = CB_EnableCaching

  init {
    this.initLayout(1)
  }

  public override fun `typeID`(): Int = domeTypeId

  public override fun `companion`(): ComponentCompanion = Dome

  public override fun `companionUnsafe`(): ComponentCompanion = Dome

  /**
   * Slot 0 matches what keyToIndex returns for radiusId and the key's position in attributeKeys_.
   */
  public var `radius`: Float by FloatAttribute(radiusId, this, 0, `radius`)

  public companion object : ComponentCompanion {
    private val domeTypeId: Int = R.id.dome_class

    // The 1 sits in the third slot, the one paired with the FLOAT primitive, whereas
    // CreatorVisibility puts its INT count in the first.
    public val `attributeTypeCounts_`: IntArray = intArrayOf(0, 0, 1, 0)

    public val `attributeKeys_`: IntArray = intArrayOf(R.id.dome_radius)

    public val `attributeTypes_`: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)

    // This map is empty because the radius is a plain float with no enum class.
    public val `enumClassesMap_`: Map<Int, Class<out Enum<*>>> = mapOf()

    public val `keyStringToKeyIntMap_`: Map<String, Int> = mapOf("radius" to R.id.dome_radius)

    public val `attrMetaData_`: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.dome_radius to Pair(RegisteredAttributeType.FLOAT, "radius"))

    public val `attributeNames_`: Array<String> = arrayOf("radius")

    // Mesh URI identifying the dome mesh
    public val `URI`: Uri = Uri.parse("mesh://dome")

    public override val `createDefaultInstance`: () -> Dome = { Dome() }

    public override val `id`: Int
      get() = domeTypeId

    public val `radiusId`: Int = R.id.dome_radius

    public val `radiusData`: FloatAttributeData = FloatAttributeData(radiusId)

    public override fun `attributeCount`(): Int = 1

    public override fun `attributeNames`(): Array<String> = attributeNames_

    // Any key other than the radius key gives -1.
    public override fun `keyToIndex`(key: Int): Int =
        when (key) {
          R.id.dome_radius -> return 0
          else -> -1
        }

    public override fun `attributeTypeCounts`(): IntArray = attributeTypeCounts_

    public override fun `attributeKeys`(): IntArray = attributeKeys_

    public override fun `attributeTypes`(): IntArray = attributeTypes_

    public override fun `attributeMetaData`(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    public override fun `enumClassesMap`(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Unknown names give null.
    public override fun `keyStringToKeyIntMap`(`keyString`: String): Int? =
        `keyStringToKeyIntMap_`.get(keyString)

    public override fun `dependents`(): Array<Int> = arrayOf(Mesh.id)
  }
}
