/*
 * Defines an animation-playback component whose five settings are playback state, speed, playback
 * type, track and blend duration in milliseconds. Each setting lives in one of attribute slots 0
 * to 4 of the component base. The companion holds the static schema that describes those slots by
 * key, name, primitive type and enum class. Each instance binds its public properties to attribute
 * objects created at the same indices, so the schema arrays, the key-to-index mapping and the slot
 * numbers must all stay in one order.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class BlendedAnimation @JvmOverloads constructor(
  playbackState: BlendedPlaybackState = BlendedPlaybackState.PLAYING,
  playbackSpeed: Float = 1.0f,
  playbackType: BlendedPlaybackType = BlendedPlaybackType.LOOP,
  track: Int = 0,
  blendDurationMs: Int = 200,
) : ComponentBase() {
  /**
   * The companion is shared by every instance and describes the five attributes to the component
   * system; it holds no per-instance state.
   */
  companion object : ComponentCompanion {
    override val id: Int = R.id.blended_animation_class

    val playbackStateId: Int = R.id.blended_animation_playback_state

    val playbackSpeedId: Int = R.id.blended_animation_playback_speed

    val playbackTypeId: Int = R.id.blended_animation_playback_type

    val trackId: Int = R.id.blended_animation_track

    val blendDurationMsId: Int = R.id.blended_animation_blend_duration_ms

    val playbackStateData = EnumAttributeData(playbackStateId)

    val playbackSpeedData = FloatAttributeData(playbackSpeedId)

    val playbackTypeData = EnumAttributeData(playbackTypeId)

    val trackData = IntAttributeData(trackId)

    val blendDurationMsData = IntAttributeData(blendDurationMsId)

    /**
     * Each call of this lambda builds a fresh instance with every constructor default, and
     * getCreateDefaultInstance hands out this same lambda.
     */
    override val createDefaultInstance: () -> BlendedAnimation = { BlendedAnimation() }

    override fun attributeCount(): Int = 5

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns the slot index that the matching attribute was given at construction, so the numbers
     * here must equal the third constructor argument below. Any key not listed here, such as a Box
     * key, yields -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.blended_animation_playback_state -> 0
        R.id.blended_animation_playback_speed -> 1
        R.id.blended_animation_playback_type -> 2
        R.id.blended_animation_track -> 3
        R.id.blended_animation_blend_duration_ms -> 4
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * These per-primitive tallies must agree with attributeTypes_, which lists four INT entries
     * and one FLOAT. Adding or retyping an attribute means updating both.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(4, 0, 1, 0)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.blended_animation_playback_state,
            R.id.blended_animation_playback_speed,
            R.id.blended_animation_playback_type,
            R.id.blended_animation_track,
            R.id.blended_animation_blend_duration_ms
        )

    /**
     * Both enum attributes are stored as INT, so their entries here are INT. Only enumClassesMap_
     * records which enum class each one converts back to.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal
        )

    /**
     * The name strings here must match those in keyStringToKeyIntMap_ and attributeNames_, because
     * lookups by name and by key are expected to reach the same attribute.
     */
    val attrMetaData_ =
        mapOf<Int, Pair<RegisteredAttributeType, String>>(
            R.id.blended_animation_playback_state to
                Pair(RegisteredAttributeType.INT, "playbackState"),
            R.id.blended_animation_playback_speed to
                Pair(RegisteredAttributeType.FLOAT, "playbackSpeed"),
            R.id.blended_animation_playback_type to
                Pair(RegisteredAttributeType.INT, "playbackType"),
            R.id.blended_animation_track to Pair(RegisteredAttributeType.INT, "track"),
            R.id.blended_animation_blend_duration_ms to
                Pair(RegisteredAttributeType.INT, "blendDurationMs")
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            R.id.blended_animation_playback_state to BlendedPlaybackState::class.java,
            R.id.blended_animation_playback_type to BlendedPlaybackType::class.java
        )

    /**
     * Backs keyStringToKeyIntMap; a name missing from this map, including a misspelt one, returns
     * null rather than a key.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "playbackState" to R.id.blended_animation_playback_state,
            "playbackSpeed" to R.id.blended_animation_playback_speed,
            "playbackType" to R.id.blended_animation_playback_type,
            "track" to R.id.blended_animation_track,
            "blendDurationMs" to R.id.blended_animation_blend_duration_ms
        )

    val attributeNames_: Array<String> =
        arrayOf("playbackState", "playbackSpeed", "playbackType", "track", "blendDurationMs")
  }

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  /**
   * This block runs before the attribute fields below, because Kotlin runs initializers in
   * declaration order. The five-slot layout therefore exists before any attribute claims its slot,
   * and the count must equal attributeCount().
   */
  init {
    initLayout(5)
  }

  /**
   * The third argument is the slot index that keyToIndex reports for this key. The constructor
   * parameter supplies the starting value.
   */
  private val playbackStateAttribute: EnumAttribute<BlendedPlaybackState> =
      EnumAttribute(playbackStateId, this, 0, BlendedPlaybackState::class.java, playbackState)

  private val playbackSpeedAttribute: FloatAttribute = FloatAttribute(playbackSpeedId, this, 1, playbackSpeed)

  private val playbackTypeAttribute: EnumAttribute<BlendedPlaybackType> =
      EnumAttribute(playbackTypeId, this, 2, BlendedPlaybackType::class.java, playbackType)

  private val trackAttribute: IntAttribute = IntAttribute(trackId, this, 3, track)

  private val blendDurationMsAttribute: IntAttribute = IntAttribute(blendDurationMsId, this, 4, blendDurationMs)

  /**
   * Reads and writes go through the attribute delegate instead of a backing field, so the value is
   * held in slot 0 of the component layout.
   */
  var playbackState: BlendedPlaybackState by playbackStateAttribute

  var playbackSpeed: Float by playbackSpeedAttribute

  var playbackType: BlendedPlaybackType by playbackTypeAttribute

  var track: Int by trackAttribute

  var blendDurationMs: Int by blendDurationMsAttribute
}
