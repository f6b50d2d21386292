/*
 * Declares a component that holds a single URI attribute, along with the companion metadata that
 * describes its layout to the component system. Each instance reserves one attribute slot, and the
 * uri property is delegated to a URIAttribute bound to slot 0. All the companion tables must agree
 * with each other: one key that maps to index 0, is counted in the strings bucket, has type URI
 * and is named "uri".
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

class GLXF(uri: Uri = Uri.EMPTY) : ComponentBase() {
  init {
    // Reserves one slot, which matches attributeCount and the single entry in every table below.
    initLayout(1)
  }

  /**
   * Slot 0 is the index that keyToIndex returns for the uri key, and the constructor argument is
   * the starting value.
   */
  var uri: Uri by URIAttribute(uriId, this, 0, uri)

  /**
   * Whether the data represented by this component may be cached.
   * By default, this variable copies the value of the global CB_EnableCaching flag, but it can be overridden on an
   * individual component to allow or disallow caching on a per-component basis.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Returns the same classId that the companion exposes as id.
   */
  override fun typeID(): Int { return classId }

  override fun companion(): ComponentCompanion { return Companion }

  override fun companionUnsafe(): ComponentCompanion { return Companion }

  companion object : ComponentCompanion {
    private val classId = R.id.glxf_class
    override val id: Int
      get() = classId

    override fun attributeCount(): Int { return 1 }

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Any key other than the uri key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.glxf_uri -> 0
        else -> -1
      }
    }
    /**
     * The URI attribute is counted among the strings in this tally by primitive kind.
     */
    val attributeTypeCounts_ = intArrayOf(
      0, // booleans
      0, // ints
      0, // floats
      1 // strings
    )
    override fun attributeTypeCounts(): IntArray { return attributeTypeCounts_ }
    val attributeKeys_ = intArrayOf(R.id.glxf_uri,)
    override fun attributeKeys(): IntArray { return attributeKeys_ }
    val attributeTypes_ = intArrayOf(
      AttributePrimitive.URI.ordinal,
    )
    override fun attributeTypes(): IntArray { return attributeTypes_ }
    /**
     * The map is empty because the component has no enum attributes.
     */
    val enumClassesMap_  = mapOf<Int,Class<out Enum<*>>>()
    override fun enumClassesMap(): Map<Int,Class<out Enum<*>>> { return enumClassesMap_ }
    val keyStringToKeyIntMap_ = mapOf(
      "uri" to R.id.glxf_uri,
    )
    /**
     * Returns null for any name other than "uri".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? { return keyStringToKeyIntMap_[keyString] }
    val attrMetaData_ = mapOf(
      R.id.glxf_uri to Pair(RegisteredAttributeType.URI, "uri"),
    )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> { return attrMetaData_ }
    val attributeNames_ = arrayOf("uri",)
    /**
     * Builds an instance whose uri is Uri.EMPTY.
     */
    override val createDefaultInstance: () -> GLXF = { GLXF() }
    val uriId = R.id.glxf_uri
    val uriData = URIAttributeData(uriId)
  }
}
