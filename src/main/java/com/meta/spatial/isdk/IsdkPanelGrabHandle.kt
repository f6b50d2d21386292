/*
 * Configures the grab and resize handle frame drawn around a panel: the collision sizes of the
 * grab edges and resize corners, the outset of the frame from the panel edges (left, top, right,
 * bottom), its z offset, colour and scale factor. IsdkPanelPaddingRenderSystem tracks panels that
 * carry it. The seven attributes sit in slots 0 to 6 in constructor order, and every companion
 * table lists them in that order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector4
import com.meta.spatial.core.Vector4Attribute

/**
 * The defaults give a zero outset, no z offset, opaque white colour and a scale factor of 1 on
 * both axes.
 */
class IsdkPanelGrabHandle
@JvmOverloads
constructor(
    grabHandleCollisionWidths: Vector2 = Vector2(0.04f, 0.04f),
    resizeCornerCollisionSizes: Vector2 = Vector2(0.05f, 0.05f),
    resizeCornerCollisionInset: Float = 0.015f,
    outset: Vector4 = Vector4(0f, 0f, 0f, 0f),
    zOffset: Float = 0f,
    color: Vector4 = Vector4(1f, 1f, 1f, 1f),
    scaleFactor: Vector2 = Vector2(1f, 1f),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Seven slots, one for each delegate below; this must equal attributeCount and the number of
    // entries in keys.
    initLayout(7)
  }

  // keys is the companion's private array, reachable here because a companion is initialised when
  // the class is. Constructor position n, keys[n] and slot n all name the same attribute.
  var grabHandleCollisionWidths: Vector2 by
      Vector2Attribute(keys[0], this, 0, grabHandleCollisionWidths)
  var resizeCornerCollisionSizes: Vector2 by
      Vector2Attribute(keys[1], this, 1, resizeCornerCollisionSizes)
  var resizeCornerCollisionInset: Float by
      FloatAttribute(keys[2], this, 2, resizeCornerCollisionInset)
  var outset: Vector4 by Vector4Attribute(keys[3], this, 3, outset)
  var zOffset: Float by FloatAttribute(keys[4], this, 4, zOffset)
  var color: Vector4 by Vector4Attribute(keys[5], this, 5, color)
  var scaleFactor: Vector2 by Vector2Attribute(keys[6], this, 6, scaleFactor)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_panel_grab_handle_class

    /**
     * keys, names, primitives and registeredTypes are parallel arrays where index i describes slot
     * i. Reordering one without the others would make keyToIndex, keyStringToKeyIntMap, types and
     * metaData disagree with the delegates.
     */
    private val keys: IntArray =
        intArrayOf(
            R.id.isdk_panel_grab_handle_grab_handle_collision_widths,
            R.id.isdk_panel_grab_handle_resize_corner_collision_sizes,
            R.id.isdk_panel_grab_handle_resize_corner_collision_inset,
            R.id.isdk_panel_grab_handle_outset,
            R.id.isdk_panel_grab_handle_z_offset,
            R.id.isdk_panel_grab_handle_color,
            R.id.isdk_panel_grab_handle_scale_factor,
        )
    private val names: Array<String> =
        arrayOf(
            "grabHandleCollisionWidths",
            "resizeCornerCollisionSizes",
            "resizeCornerCollisionInset",
            "outset",
            "zOffset",
            "color",
            "scaleFactor",
        )
    private val primitives =
        arrayOf(
            AttributePrimitive.VECTOR2,
            AttributePrimitive.VECTOR2,
            AttributePrimitive.FLOAT,
            AttributePrimitive.VECTOR4,
            AttributePrimitive.FLOAT,
            AttributePrimitive.VECTOR4,
            AttributePrimitive.VECTOR2,
        )
    private val registeredTypes =
        arrayOf(
            RegisteredAttributeType.VECTOR2,
            RegisteredAttributeType.VECTOR2,
            RegisteredAttributeType.FLOAT,
            RegisteredAttributeType.VECTOR4,
            RegisteredAttributeType.FLOAT,
            RegisteredAttributeType.VECTOR4,
            RegisteredAttributeType.VECTOR2,
        )

    /** All seven are float-stored: three Vector2, two Vector4 and two Float make 16 floats. */
    private val typeCounts: IntArray = intArrayOf(0, 0, 16, 0)
    /**
     * Each entry is the storage primitive's ordinal for that slot, so types[2] is FLOAT.ordinal
     * for resizeCornerCollisionInset and types[3] is VECTOR4.ordinal for outset.
     */
    private val types: IntArray = IntArray(7) { primitives[it].ordinal }
    /**
     * Pairs each key with its registered type and name; for example keys[4] maps to (FLOAT,
     * "zOffset").
     */
    private val metaData: Map<Int, Pair<RegisteredAttributeType, String>> =
        keys.indices.associate { keys[it] to Pair(registeredTypes[it], names[it]) }

    override fun attributeCount(): Int = 7

    override fun attributeNames(): Array<String> = names

    /**
     * indexOf returns -1 for an unknown key, the same result IsdkGrabbable's when expression
     * gives.
     */
    override fun keyToIndex(key: Int): Int = keys.indexOf(key)

    override fun attributeTypeCounts(): IntArray = typeCounts

    override fun attributeKeys(): IntArray = keys

    override fun attributeTypes(): IntArray = types

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = metaData

    /**
     * No attribute is an enum, so there is nothing to map.
     */
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = mapOf()

    /**
     * The name is looked up, then its index is turned into a key. "outset" gives index 3 and so
     * keys[3], while an unknown name gives -1, which takeIf turns into null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? =
        names.indexOf(keyString).takeIf { it >= 0 }?.let { keys[it] }

    /**
     * Builds an instance with every constructor default.
     */
    override val createDefaultInstance: () -> IsdkPanelGrabHandle = { IsdkPanelGrabHandle() }
  }
}
