/*
 * Defines a component that holds one float attribute, radius, defaulting to 0.5. Its companion
 * describes that attribute to the component system through parallel tables of keys, types, names
 * and metadata, all keyed by R.id.sphere_radius, and lists Mesh as a dependent. The
 * single-attribute layout is repeated in initLayout(1), attributeCount(), slot 0 of the radius
 * delegate and keyToIndex, so adding an attribute means updating all of them together.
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

class Sphere(radius: Float = 0.5f) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    initLayout(1)
  }

  /**
   * Radius is read and written through attribute slot 0, the same index keyToIndex returns for
   * R.id.sphere_radius.
   */
  var radius: Float by FloatAttribute(radiusId, this, 0, radius)

  companion object : ComponentCompanion {
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)
    override fun attributeCount(): Int = 1
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    override fun attributeKeys(): IntArray = attributeKeys_
    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    override fun attributeNames(): Array<String> = attributeNames_
    // Any key other than the radius key gives -1.
    override fun keyToIndex(key: Int): Int = if (key == R.id.sphere_radius) 0 else -1
    // Unknown attribute names give null.
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
    // The default instance has a radius of 0.5f, taken from the constructor default.
    override val createDefaultInstance: () -> Sphere = { Sphere() }
    override val id = R.id.sphere_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)
    val attributeKeys_ = intArrayOf(R.id.sphere_radius)
    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_ = mapOf("radius" to R.id.sphere_radius)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.sphere_radius to Pair(RegisteredAttributeType.FLOAT, "radius"))
    val attributeNames_ = arrayOf("radius")
    val URI: Uri = Uri.parse("mesh://sphere")

    val radiusId = R.id.sphere_radius

    val radiusData: FloatAttributeData = FloatAttributeData(radiusId)
  }

  /**
   * Both companion accessors return the same Sphere companion object.
   */
  override fun companion(): ComponentCompanion = Sphere
  override fun companionUnsafe(): ComponentCompanion = Sphere
  override fun typeID() = id
}
