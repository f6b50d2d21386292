/*
 * Declares the component that makes an entity follow another one: FollowableSystem keeps it at
 * offset from target (the offset turns with the target), inside the pitch cone minAngle..maxAngle
 * (degrees about the horizon), moves it only when it is more than tolerance meters off, at speed,
 * and turns it to face the target as type says. active switches following off without removing
 * the component. The companion describes the eight slots to the data model, in slot order.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.RegisteredAttributeType

class Followable
@JvmOverloads
constructor(
    target: Entity = Entity.nullEntity(),
    offset: Pose = Pose(),
    type: FollowableType = FollowableType.FACE,
    minAngle: Float = -90f,
    maxAngle: Float = 90f,
    tolerance: Float = 0f,
    speed: Float = 1f,
    active: Boolean = true,
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    initLayout(8)
  }

  var target: Entity by EntityAttribute(targetId, this, 0, target)
  var offset: Pose by PoseAttribute(offsetId, this, 1, offset)
  var type: FollowableType by EnumAttribute(typeId, this, 2, FollowableType::class.java, type)
  var minAngle: Float by FloatAttribute(minAngleId, this, 3, minAngle)
  var maxAngle: Float by FloatAttribute(maxAngleId, this, 4, maxAngle)
  var tolerance: Float by FloatAttribute(toleranceId, this, 5, tolerance)
  var speed: Float by FloatAttribute(speedId, this, 6, speed)
  var active: Boolean by BooleanAttribute(activeId, this, 7, active)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> Followable = { Followable() }

    override val id = R.id.followable_class

    val targetId = R.id.followable_target
    val offsetId = R.id.followable_offset
    val typeId = R.id.followable_type
    val minAngleId = R.id.followable_min_angle
    val maxAngleId = R.id.followable_max_angle
    val toleranceId = R.id.followable_tolerance
    val speedId = R.id.followable_speed
    val activeId = R.id.followable_active

    // type and active are ints, target is an entity, the pose (7) and the four floats are floats.
    val attributeTypeCounts_ = intArrayOf(2, 1, 11, 0)
    val attributeKeys_ =
        intArrayOf(
            targetId, offsetId, typeId, minAngleId, maxAngleId, toleranceId, speedId, activeId)
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.POSE.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    val attributeNames_ =
        arrayOf("target", "offset", "type", "minAngle", "maxAngle", "tolerance", "speed", "active")
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(typeId to FollowableType::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> =
        attributeNames_.zip(attributeKeys_.toList()).toMap()
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        listOf(
                RegisteredAttributeType.ENTITY,
                RegisteredAttributeType.POSE,
                RegisteredAttributeType.INT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.BOOLEAN,
            )
            .mapIndexed { i, type -> attributeKeys_[i] to Pair(type, attributeNames_[i]) }
            .toMap()

    override fun attributeCount(): Int = 8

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
