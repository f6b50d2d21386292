/*
 * Declares the component that plays its entity's model animation from startTime (epoch ms); a
 * glXF gives startTime as an offset from load time. The companion describes the one TIME slot to
 * the data model.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.TimeAttribute

class Animated @JvmOverloads constructor(startTime: Long = System.currentTimeMillis()) :
    ComponentBase() {
  /**
   * Lets the data model cache this component.
   */
  override var cachable = CB_EnableCaching

  init {
    // Called with the attribute count 1 before startTime's delegate below is created, since Kotlin
    // runs initializers in declaration order.
    initLayout(1)
  }

  /**
   * Attribute slot index 0, matching keyToIndex; the constructor argument is its initial value, so
   * the default is the creation time.
   */
  var startTime: Long by TimeAttribute(startTimeId, this, 0, startTime)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    /**
     * A default instance takes the current time as its start time.
     */
    override val createDefaultInstance: () -> Animated = { Animated() }

    override val id = R.id.animated_class

    val startTimeId = R.id.animated_start_time

    // The time is one long.
    val attributeTypeCounts_ = intArrayOf(0, 1, 0, 0)
    /**
     * The key, type and name arrays are parallel, and index 0 in each one is startTime.
     */
    val attributeKeys_ = intArrayOf(startTimeId)
    val attributeTypes_ = intArrayOf(AttributePrimitive.TIME.ordinal)
    val attributeNames_ = arrayOf("startTime")

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * startTimeId maps to slot 0, and any other key maps to -1.
     */
    override fun keyToIndex(key: Int): Int = if (key == startTimeId) 0 else -1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(startTimeId to Pair(RegisteredAttributeType.TIME, "startTime"))

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = emptyMap()

    /**
     * Only the exact name "startTime" resolves; any other string gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? =
        if (keyString == "startTime") startTimeId else null
  }
}
