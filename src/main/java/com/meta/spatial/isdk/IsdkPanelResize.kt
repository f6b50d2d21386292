/*
 * Lets a panel be resized by dragging its resize corners. It holds the on switch, the resize mode,
 * the corner being dragged (written by IsdkResizeSystem), the size bounds in meters, whether the
 * aspect ratio is kept, the drag sensitivity and the smoothing decay. The eight attributes sit in
 * slots 0 to 7 in constructor order, and every companion table lists them in that order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute

/** The corner a resize is dragging, NONE while no resize runs. */
enum class ResizeCornerState {
  NONE,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}

/**
 * None and Simple scale the panel; Relayout clips it while it shrinks and resizes its pixels when
 * the drag ends.
 */
enum class ResizeMode {
  None,
  Simple,
  Relayout,
}

class IsdkPanelResize
@JvmOverloads
constructor(
    enabled: Boolean = true,
    resizeMode: ResizeMode = ResizeMode.Simple,
    activeResizeCorner: ResizeCornerState = ResizeCornerState.NONE,
    minDimensions: Vector2 = Vector2(0.1f, 0.1f),
    maxDimensions: Vector2 = Vector2(10f, 10f),
    preserveAspectRatio: Boolean = true,
    resizeSensitivity: Float = 1f,
    smoothingDecayCoefficient: Float = 10f,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(8)
  }

  var enabled: Boolean by BooleanAttribute(keys[0], this, 0, enabled)
  var resizeMode: ResizeMode by
      EnumAttribute(keys[1], this, 1, ResizeMode::class.java, resizeMode)
  var activeResizeCorner: ResizeCornerState by
      EnumAttribute(keys[2], this, 2, ResizeCornerState::class.java, activeResizeCorner)
  var minDimensions: Vector2 by Vector2Attribute(keys[3], this, 3, minDimensions)
  var maxDimensions: Vector2 by Vector2Attribute(keys[4], this, 4, maxDimensions)
  var preserveAspectRatio: Boolean by BooleanAttribute(keys[5], this, 5, preserveAspectRatio)
  var resizeSensitivity: Float by FloatAttribute(keys[6], this, 6, resizeSensitivity)
  var smoothingDecayCoefficient: Float by
      FloatAttribute(keys[7], this, 7, smoothingDecayCoefficient)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_panel_resize_class

    private val keys: IntArray =
        intArrayOf(
            R.id.isdk_panel_resize_enabled,
            R.id.isdk_panel_resize_resize_mode,
            R.id.isdk_panel_resize_active_resize_corner,
            R.id.isdk_panel_resize_min_dimensions,
            R.id.isdk_panel_resize_max_dimensions,
            R.id.isdk_panel_resize_preserve_aspect_ratio,
            R.id.isdk_panel_resize_resize_sensitivity,
            R.id.isdk_panel_resize_smoothing_decay_coefficient,
        )
    private val names: Array<String> =
        arrayOf(
            "enabled",
            "resizeMode",
            "activeResizeCorner",
            "minDimensions",
            "maxDimensions",
            "preserveAspectRatio",
            "resizeSensitivity",
            "smoothingDecayCoefficient",
        )
    private val primitives =
        arrayOf(
            AttributePrimitive.INT,
            AttributePrimitive.INT,
            AttributePrimitive.INT,
            AttributePrimitive.VECTOR2,
            AttributePrimitive.VECTOR2,
            AttributePrimitive.INT,
            AttributePrimitive.FLOAT,
            AttributePrimitive.FLOAT,
        )
    private val registeredTypes =
        arrayOf(
            RegisteredAttributeType.BOOLEAN,
            RegisteredAttributeType.INT,
            RegisteredAttributeType.INT,
            RegisteredAttributeType.VECTOR2,
            RegisteredAttributeType.VECTOR2,
            RegisteredAttributeType.BOOLEAN,
            RegisteredAttributeType.FLOAT,
            RegisteredAttributeType.FLOAT,
        )

    /** Booleans and enums are INT-stored (4); two Vector2 and two Float make 6 floats. */
    private val typeCounts: IntArray = intArrayOf(4, 0, 6, 0)
    private val types: IntArray = IntArray(8) { primitives[it].ordinal }
    private val metaData: Map<Int, Pair<RegisteredAttributeType, String>> =
        keys.indices.associate { keys[it] to Pair(registeredTypes[it], names[it]) }
    private val enumClasses: Map<Int, Class<out Enum<*>>> =
        mapOf(keys[1] to ResizeMode::class.java, keys[2] to ResizeCornerState::class.java)

    override fun attributeCount(): Int = 8

    override fun attributeNames(): Array<String> = names

    override fun keyToIndex(key: Int): Int = keys.indexOf(key)

    override fun attributeTypeCounts(): IntArray = typeCounts

    override fun attributeKeys(): IntArray = keys

    override fun attributeTypes(): IntArray = types

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = metaData

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClasses

    override fun keyStringToKeyIntMap(keyString: String): Int? =
        names.indexOf(keyString).takeIf { it >= 0 }?.let { keys[it] }

    override val createDefaultInstance: () -> IsdkPanelResize = { IsdkPanelResize() }
  }
}
