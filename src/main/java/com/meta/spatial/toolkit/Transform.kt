/*
 * Defines a component that stores one pose per entity, and a companion that describes that single
 * attribute to the component system: its key, type, name, metadata and per-type counts. Each
 * instance sets up one attribute slot when built, then reads and writes the pose through a
 * delegate tied to slot 0. The companion's arrays and maps all list the same key, so they must
 * stay in step if an attribute is added.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Component holding an entity's transform pose. */
class Transform(transform: Pose = Pose()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs init blocks and property initializers in declaration order, so this one-slot
    // layout exists before the pose delegate below is created.
    initLayout(1)
  }

  /**
   * Slot 0 here must match the index that keyToIndex returns; the constructor argument is the
   * starting value.
   */
  var transform: Pose by PoseAttribute(transformId, this, 0, transform)

  override fun typeID(): Int = classId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id: Int
      get() = Transform.classId

    private val classId = R.id.transform_class

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Only the transform key maps to slot 0; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int = if (key == R.id.transform_transform) 0 else -1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val attributeTypeCounts_ =
        intArrayOf(
            0,
            0,
            7,
            0,
        )

    /**
     * Builds a Transform whose pose is a default Pose().
     */
    override val createDefaultInstance: () -> Transform = { Transform() }

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.transform_transform,
        )

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.POSE.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "transform" to R.id.transform_transform,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.transform_transform to Pair(RegisteredAttributeType.POSE, "transform"),
        )

    val attributeNames_: Array<String> =
        arrayOf(
            "transform",
        )

    val transformId = R.id.transform_transform

    val transformData = PoseAttributeData(transformId)

    /**
     * Creates a TransformBuilder, runs the init lambda on it, and returns what its build()
     * produces.
     */
    fun build(
        init: com.meta.spatial.toolkit.TransformBuilder.() -> Unit
    ): com.meta.spatial.toolkit.Transform {
      val tb = com.meta.spatial.toolkit.TransformBuilder()
      init(tb)
      return tb.build()
    }
  }
}
