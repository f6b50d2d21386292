/*
 * Declares the component that gives an entity a 3D model: the mesh URI (a file such as
 * apk:///model.glb, or a generated mesh such as mesh://box), whether rays hit it, and an optional
 * shader and scene index to load it with. MeshCreationSystem loads the model whenever the component
 * changes. The companion describes the four slots to the data model, in slot order.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.URIAttribute

class Mesh
@JvmOverloads
constructor(
    mesh: Uri = Uri.parse(""),
    hittable: MeshCollision = MeshCollision.LineTest,
    defaultShaderOverride: String = "",
    defaultSceneOverride: Int = -1,
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    initLayout(4)
  }

  var mesh: Uri by URIAttribute(meshId, this, 0, mesh)
  var hittable: MeshCollision by
      EnumAttribute(hittableId, this, 1, MeshCollision::class.java, hittable)
  var defaultShaderOverride: String by
      StringAttribute(defaultShaderOverrideId, this, 2, defaultShaderOverride)
  var defaultSceneOverride: Int by IntAttribute(defaultSceneOverrideId, this, 3, defaultSceneOverride)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> Mesh = { Mesh() }

    override val id = R.id.mesh_class

    val meshId = R.id.mesh_mesh
    val hittableId = R.id.mesh_hittable
    val defaultShaderOverrideId = R.id.mesh_default_shader_override
    val defaultSceneOverrideId = R.id.mesh_default_scene_override

    // The enum and the int are ints; the URI and the shader name are strings.
    val attributeTypeCounts_ = intArrayOf(2, 0, 0, 2)
    val attributeKeys_ =
        intArrayOf(meshId, hittableId, defaultShaderOverrideId, defaultSceneOverrideId)
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    val attributeNames_ =
        arrayOf("mesh", "hittable", "defaultShaderOverride", "defaultSceneOverride")
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(hittableId to MeshCollision::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> =
        attributeNames_.zip(attributeKeys_.toList()).toMap()
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            meshId to Pair(RegisteredAttributeType.URI, "mesh"),
            hittableId to Pair(RegisteredAttributeType.INT, "hittable"),
            defaultShaderOverrideId to Pair(RegisteredAttributeType.STRING, "defaultShaderOverride"),
            defaultSceneOverrideId to Pair(RegisteredAttributeType.INT, "defaultSceneOverride"),
        )

    override fun attributeCount(): Int = 4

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
