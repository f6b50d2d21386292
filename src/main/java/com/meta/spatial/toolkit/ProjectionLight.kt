/*
 * Declares the component that lights the scene with the picture of a panel: ProjectionLightSystem
 * places a point or spot light at the entity and colours it from sourcePanel's texture (the entity
 * itself when none is set), either by binding the texture on the GPU or by sampling its average
 * colour at sampleMipLevel (optionally jittered) and easing toward it at smoothingSpeed. The
 * companion describes the nine slots to the data model, in slot order.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.RegisteredAttributeType

class ProjectionLight
@JvmOverloads
constructor(
    enabled: Boolean = true,
    sourcePanel: Entity = Entity.nullEntity(),
    lightType: LightType = LightType.POINT,
    range: Float = 5f,
    intensity: Float = 1f,
    useGpuSampling: Boolean = false,
    jitterEnabled: Boolean = false,
    sampleMipLevel: Int = 0,
    smoothingSpeed: Float = 0.1f,
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // Init blocks and property initializers run in textual order, so the layout is sized before
    // the nine attribute delegates below are built; keep the count in step with attributeCount().
    initLayout(9)
  }

  // Each delegate takes its key from attributeKeys_ at the same index it passes as its slot. A new
  // attribute needs the same position in every companion array, or its reads and writes would use
  // another slot's key.
  var enabled: Boolean by BooleanAttribute(attributeKeys_[0], this, 0, enabled)
  var sourcePanel: Entity by EntityAttribute(attributeKeys_[1], this, 1, sourcePanel)
  // Stored as an INT primitive per attributeTypes_; enumClassesMap_ maps this key back to
  // LightType.
  var lightType: LightType by
      EnumAttribute(attributeKeys_[2], this, 2, LightType::class.java, lightType)
  var range: Float by FloatAttribute(attributeKeys_[3], this, 3, range)
  var intensity: Float by FloatAttribute(attributeKeys_[4], this, 4, intensity)
  var useGpuSampling: Boolean by BooleanAttribute(attributeKeys_[5], this, 5, useGpuSampling)
  var jitterEnabled: Boolean by BooleanAttribute(attributeKeys_[6], this, 6, jitterEnabled)
  var sampleMipLevel: Int by IntAttribute(attributeKeys_[7], this, 7, sampleMipLevel)
  var smoothingSpeed: Float by FloatAttribute(attributeKeys_[8], this, 8, smoothingSpeed)

  // Every instance reports the companion's id, so all ProjectionLight instances share one type id.
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val createDefaultInstance: () -> ProjectionLight = { ProjectionLight() }

    override val id = R.id.projection_light_class

    // Five ints (three flags, the type, the mip level), one entity and three floats.
    val attributeTypeCounts_ = intArrayOf(5, 1, 3, 0)
    /**
     * Keys in slot order: index 3 is range, and keyToIndex(R.id.projection_light_range) returns 3.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.projection_light_enabled,
            R.id.projection_light_source_panel,
            R.id.projection_light_light_type,
            R.id.projection_light_range,
            R.id.projection_light_intensity,
            R.id.projection_light_use_gpu_sampling,
            R.id.projection_light_jitter_enabled,
            R.id.projection_light_sample_mip_level,
            R.id.projection_light_smoothing_speed,
        )
    /**
     * Per-slot storage primitives: booleans and the enum are stored as INT. Slots 0, 2, 5, 6 and 7
     * are INT, slot 1 is ENTITY, and slots 3, 4 and 8 are FLOAT, which matches the counts above.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )
    /**
     * Names in slot order; these strings are what keyStringToKeyIntMap resolves.
     */
    val attributeNames_ =
        arrayOf(
            "enabled",
            "sourcePanel",
            "lightType",
            "range",
            "intensity",
            "useGpuSampling",
            "jitterEnabled",
            "sampleMipLevel",
            "smoothingSpeed",
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.projection_light_light_type to LightType::class.java)
    /**
     * zip pairs the arrays by position, e.g. "intensity" to R.id.projection_light_intensity.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        attributeNames_.zip(attributeKeys_.toList()).toMap()
    /**
     * Keeps the declared type (BOOLEAN for the flags) that the INT storage primitive loses, keyed
     * by attribute key together with its name.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        listOf(
                RegisteredAttributeType.BOOLEAN,
                RegisteredAttributeType.ENTITY,
                RegisteredAttributeType.INT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.FLOAT,
                RegisteredAttributeType.BOOLEAN,
                RegisteredAttributeType.BOOLEAN,
                RegisteredAttributeType.INT,
                RegisteredAttributeType.FLOAT,
            )
            .mapIndexed { i, type -> attributeKeys_[i] to Pair(type, attributeNames_[i]) }
            .toMap()

    /**
     * A literal that must equal the length of the three slot arrays and the initLayout argument.
     */
    override fun attributeCount(): Int = 9

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * indexOf returns -1 for a key this component does not have.
     */
    override fun keyToIndex(key: Int): Int = attributeKeys_.indexOf(key)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for a name that is not one of the nine attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
