/*
 * Tags an entity for the ISDK grab constraints, which limit how far an IsdkGrabbable moves while
 * grabbed. The engine reads the component by its type id; the Kotlin side neither sets nor reads
 * an attribute of it, so it carries none.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

class IsdkGrabConstraints : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(0)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_grab_constraints_class

    override fun attributeTypeCounts(): IntArray = intArrayOf(0, 0, 0, 0)

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = mapOf()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = mapOf()

    override fun keyStringToKeyIntMap(keyString: String): Int? = null

    override val createDefaultInstance: () -> IsdkGrabConstraints = { IsdkGrabConstraints() }
  }
}
