/*
 * Defines an entity component that stores one float, the radius of a sphere collider, which
 * defaults to 0.05. The radius property reads and writes slot 0 of a one-slot attribute layout
 * through FloatAttribute. The companion publishes matching metadata (key, name, primitive type and
 * index) so the framework can find the attribute by integer key or by name. The layout size,
 * attributeCount(), the delegate's index and keyToIndex() all assume exactly one attribute, so
 * they must change together.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import kotlin.Pair

class IsdkSphereCollider(radius: Float = 0.05f) : ComponentBase() {

  override var cachable = CB_EnableCaching

  /**
   * Placed before the radius declaration because Kotlin runs initializers in source order, so the
   * one-slot layout exists when the delegate binds to index 0.
   */
  init {
    initLayout(1)
  }

  var radius: Float by FloatAttribute(radiusId, this, 0, radius)

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object Companion : ComponentCompanion {
    private val componentTypeId: Int = R.id.isdk_sphere_collider_class
    override val id: Int
      get() = componentTypeId

    override fun attributeCount(): Int = 1

    val attrMetaData_ =
        mapOf(R.id.isdk_sphere_collider_radius to
            Pair(RegisteredAttributeType.FLOAT, "radius"))

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    val attributeNames_ = arrayOf("radius")

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyToIndex(key: Int): Int =
        when (key) {
          // Only the radius key resolves, to the slot the delegate uses; any other key gives -1.
          R.id.isdk_sphere_collider_radius -> 0
          else -> -1
        }

    /**
     * Its entries sum to 1, matching attributeCount().
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_ = intArrayOf(R.id.isdk_sphere_collider_radius)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_ = mapOf("radius" to R.id.isdk_sphere_collider_radius)

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> IsdkSphereCollider = { IsdkSphereCollider() }

    val radiusId = R.id.isdk_sphere_collider_radius

    val radiusData = FloatAttributeData(radiusId)
  }
}
