/*
 * Declares the component that puts a point or spot light at its entity: LightSystem places a scene
 * light at the entity's world pose, shining along direction (in the entity's own frame) with the
 * given colour, intensity and range; a spot light's cone lies between its inner and outer angles.
 * The companion describes the nine slots to the data model, in slot order.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute

/**
 * Each property below is delegated to an attribute object built with this component, the key at
 * the same position in attributeKeys_, and that slot index from 0 to 8; the constructor arguments
 * are only their initial values.
 */
class Light
@JvmOverloads
constructor(
    enabled: Boolean = true,
    type: LightType = LightType.POINT,
    color: Vector3 = Vector3(1f, 1f, 1f),
    intensity: Float = 1f,
    range: Float = 10f,
    direction: Vector3 = Vector3(0f, 0f, 1f),
    spotInnerAngle: Float = 30f,
    spotOuterAngle: Float = 45f,
    castsShadow: Boolean = false,
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Sizes the layout for nine slots, matching attributeCount(). Kotlin runs initializers in
    // declaration order, so this runs before any delegated property below is built.
    initLayout(9)
  }

  // Keys are read from attributeKeys_ by the slot's own index. Reordering that array without
  // renumbering these slots would tie a property to another attribute's key.
  var enabled: Boolean by BooleanAttribute(attributeKeys_[0], this, 0, enabled)
  // The enum needs its class here for conversion, and the companion lists the same class under
  // R.id.light_type in enumClassesMap_.
  var type: LightType by EnumAttribute(attributeKeys_[1], this, 1, LightType::class.java, type)
  var color: Vector3 by Vector3Attribute(attributeKeys_[2], this, 2, color)
  var intensity: Float by FloatAttribute(attributeKeys_[3], this, 3, intensity)
  var range: Float by FloatAttribute(attributeKeys_[4], this, 4, range)
  var direction: Vector3 by Vector3Attribute(attributeKeys_[5], this, 5, direction)
  var spotInnerAngle: Float by FloatAttribute(attributeKeys_[6], this, 6, spotInnerAngle)
  var spotOuterAngle: Float by FloatAttribute(attributeKeys_[7], this, 7, spotOuterAngle)
  var castsShadow: Boolean by BooleanAttribute(attributeKeys_[8], this, 8, castsShadow)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  // All Light instances share this companion. Both companion() and companionUnsafe() return it.
  companion object : ComponentCompanion {
    /**
     * The default instance is an enabled white point light: intensity 1, range 10, shining along
     * +z, cone 30 to 45, no shadow.
     */
    override val createDefaultInstance: () -> Light = { Light() }

    override val id = R.id.light_class

    // enabled, type and castsShadow are ints; the two vectors (3 each) and four floats are floats.
    val attributeTypeCounts_ = intArrayOf(3, 0, 10, 0)
    /**
     * The order of this array is the slot order. keyToIndex finds a key's position with indexOf,
     * so R.id.light_range gives 4 and an unknown key gives -1.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.light_enabled,
            R.id.light_type,
            R.id.light_color,
            R.id.light_intensity,
            R.id.light_range,
            R.id.light_direction,
            R.id.light_spot_inner_angle,
            R.id.light_spot_outer_angle,
            R.id.light_casts_shadow,
        )
    /**
     * At the primitive level, both booleans and the enum are stored as INT, and each Vector3 as
     * one VECTOR3 entry.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    val attributeNames_ =
        arrayOf(
            "enabled",
            "type",
            "color",
            "intensity",
            "range",
            "direction",
            "spotInnerAngle",
            "spotOuterAngle",
            "castsShadow",
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.light_type to LightType::class.java)
    /**
     * zip pairs names and keys by position, for example "spotInnerAngle" with
     * R.id.light_spot_inner_angle. keyStringToKeyIntMap returns null for a name not in the list.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        attributeNames_.zip(attributeKeys_.toList()).toMap()
    /**
     * These registered types are indexed against attributeKeys_ and attributeNames_, so this list
     * must follow the same order. Here enabled and castsShadow are BOOLEAN, although
     * attributeTypes_ gives them INT.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        listOf(
                RegisteredAttributeType.BOOLEAN,
                RegisteredAttributeType.INT,
                RegisteredAttributeType.VECTOR3,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.VECTOR3,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.BOOLEAN,
            )
            .mapIndexed { i, type -> attributeKeys_[i] to Pair(type, attributeNames_[i]) }
            .toMap()

    /**
     * This count agrees with initLayout(9) and with the length of every array above; adding an
     * attribute means changing all of them together.
     */
    override fun attributeCount(): Int = 9

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyToIndex(key: Int): Int = attributeKeys_.indexOf(key)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
