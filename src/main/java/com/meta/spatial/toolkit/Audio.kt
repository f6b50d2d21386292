/*
 * Declares an entity component that holds three attributes: a sound URI, a volume and a pitch,
 * which default to an empty URI, 1.0 and 1.0. Each property delegates to an attribute object bound
 * to a slot index in a layout sized in init. The companion object supplies static metadata: ids,
 * keys, primitive types and names. These arrays and maps must stay aligned with one another and
 * with those slot indices.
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
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

class Audio
@JvmOverloads
constructor(
    audio: Uri = Uri.parse(""),
    volume: Float = 1.0f,
    pitch: Float = 1.0f,
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  init {
    // The layout size must equal the number of attribute delegates below and the value returned by
    // attributeCount, because the delegates use slots 0 to 2.
    initLayout(3)
  }

  // Slots 0, 1 and 2 must agree with keyToIndex and with the order of attributeKeys_,
  // attributeTypes_ and attributeNames_. Adding an attribute means renumbering all of them
  // together.
  var audio: Uri by URIAttribute(audioId, this, 0, audio)
  var volume: Float by FloatAttribute(volumeId, this, 1, volume)
  var pitch: Float by FloatAttribute(pitchId, this, 2, pitch)

  override fun typeID(): Int {
    return Audio.id
  }

  override fun companion(): ComponentCompanion {
    return Audio
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Audio
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.audio_class

    /**
     * The counts sum to 3, the attribute count, matching the two FLOAT entries and the one URI
     * entry in attributeTypes_.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 2, 1)
    val attributeKeys_ = intArrayOf(R.id.audio_audio, R.id.audio_volume, R.id.audio_pitch)
    /**
     * Entries are AttributePrimitive ordinals in slot order, so they shift if that enum's
     * declaration order changes.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "audio" to R.id.audio_audio,
            "volume" to R.id.audio_volume,
            "pitch" to R.id.audio_pitch,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.audio_audio to Pair(RegisteredAttributeType.URI, "audio"),
            R.id.audio_volume to Pair(RegisteredAttributeType.FLOAT, "volume"),
            R.id.audio_pitch to Pair(RegisteredAttributeType.FLOAT, "pitch"),
        )

    override fun attributeCount(): Int {
      return 3
    }

    val attributeNames_ = arrayOf("audio", "volume", "pitch")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Returns the slot index for a key and -1 for any key that does not belong to this component.
     * For example, R.id.audio_volume gives 1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.audio_audio -> 0
        R.id.audio_volume -> 1
        R.id.audio_pitch -> 2
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * An unknown name, such as "gain", returns null instead of an index.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val audioId = R.id.audio_audio
    val volumeId = R.id.audio_volume
    val pitchId = R.id.audio_pitch

    val audioData = URIAttributeData(audioId)
    val volumeData = FloatAttributeData(volumeId)
    val pitchData = FloatAttributeData(pitchId)

    /**
     * Builds an instance from the constructor defaults: an empty URI, volume 1.0 and pitch 1.0.
     */
    override val createDefaultInstance = { Audio() }
  }
}
