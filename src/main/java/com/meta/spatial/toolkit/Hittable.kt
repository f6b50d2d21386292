/*
 * Defines an entity component that holds one setting, a MeshCollision mode that defaults to
 * LineTest. The instance keeps the value in an EnumAttribute at slot 0 of a one-slot layout, and
 * the hittable property reads and writes through that attribute. The companion object describes
 * this layout to the component framework. It gives the attribute key, the name "hittable", the INT
 * storage primitive and the enum class used to turn the stored value back into a MeshCollision.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Hittable(hittable: MeshCollision = MeshCollision.LineTest) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  private val hittableAttribute: EnumAttribute<MeshCollision>

  init {
    // The layout is sized for one attribute before the attribute below binds to index 0, and it
    // matches attributeCount().
    initLayout(1)
    hittableAttribute = EnumAttribute(hittableId, this, 0, MeshCollision::class.java, hittable)
  }

  var hittable: MeshCollision
    get() = hittableAttribute.getValue(this, ::hittable)
    set(value) {
      hittableAttribute.setValue(this, ::hittable, value)
    }

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Hittable
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Hittable
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.hittable_class

    override val createDefaultInstance: () -> Hittable = { Hittable() }

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Only the hittable key maps to a slot (0); any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          hittableId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The single count sits in the first entry, which matches the one attribute being stored as
     * the INT primitive in attributeTypes_.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.mesh_hittable)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    val hittableId = R.id.mesh_hittable
    /**
     * This entry lets the framework rebuild a MeshCollision from the stored int for this key.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(hittableId to MeshCollision::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("hittable" to hittableId)
    val hittableData = EnumAttributeData(hittableId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(hittableId to Pair(RegisteredAttributeType.INT, "hittable"))
    val attributeNames_ = arrayOf("hittable")
  }
}
