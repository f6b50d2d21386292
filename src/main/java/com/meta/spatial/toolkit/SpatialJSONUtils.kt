/*
 * Converts org.json values into Spatial SDK math types, UUIDs, URIs, typed maps and float arrays,
 * keeping no state between calls. The fixed-size vector, color and quaternion readers share one
 * pattern: a null array yields null, a wrong length throws IllegalArgumentException, and each
 * element is read as a double and narrowed to Float. Pose parsing builds on the Vector3 and
 * quaternion readers, and the OrDefault variants wrap the OrNull readers. The map reader sends
 * each entry through parseMapKeyValue, which picks one of these readers by type name.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@SpatialSDKInternalTestingAPI
object SpatialJSONUtils {
  /**
   * Returns a vector2 parsed from the specified JSONArray or null if the JSONArray is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 2
   */
  fun JSONArrayToVector2OrNull(jsonArray: JSONArray?): Vector2? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 2) {
      throw IllegalArgumentException("Expected vector2 array of length 2 but got ${jsonArray.length()}")
    }
    // Each element is read with getDouble and narrowed to Float, so [1, 2.5] gives Vector2(1f,
    // 2.5f); an element getDouble cannot read as a number throws JSONException instead.
    return Vector2(jsonArray.getDouble(0).toFloat(), jsonArray.getDouble(1).toFloat())
  }

  /**
   * Returns a vector3 parsed from the specified JSONArray or null if the JSONArray is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 3
   */
  fun JSONArrayToVector3OrNull(jsonArray: JSONArray?): Vector3? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 3) {
      throw IllegalArgumentException("Expected vector3 array of length 3 but got ${jsonArray.length()}")
    }
    return Vector3(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat())
  }

  /**
   * Returns a vector4 parsed from the specified JSONArray or null if the JSONArray is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 4
   */
  fun JSONArrayToVector4OrNull(jsonArray: JSONArray?): Vector4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected vector4 array of length 4 but got ${jsonArray.length()}")
    }
    return Vector4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat())
  }

  /**
   * Returns a color4 parsed from the specified JSONArray or null if the JSONArray is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 4
   */
  fun JSONArrayToColor4OrNull(jsonArray: JSONArray?): Color4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected color4 array of length 4 but got ${jsonArray.length()}")
    }
    return Color4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat())
  }

  /**
   * Returns a quaternion parsed from the specified JSONArray or null if the JSONArray is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 4
   */
  fun JSONArrayToQuaternionOrNull(jsonArray: JSONArray?): Quaternion? {
    if (jsonArray == null) {
      return null
    }
    // A length of exactly 4 is needed because element 3 is passed first: [0.1, 0.2, 0.3, 0.9]
    // becomes Quaternion(0.9f, 0.1f, 0.2f, 0.3f), moving the trailing w ahead of x, y and z.
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected quaternion array of length 4 but got ${jsonArray.length()}")
    }
    // We assume the data is already stored in x,y,z,w ordering
    return Quaternion(
        jsonArray.getDouble(3).toFloat(),
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat())
  }

  /**
   * Returns a pose parsed from the specified JSONObject, or null if the JSONObject is null or does
   * not contain the fields "t" and "q".
   *
   * @throws IllegalArgumentException if the fields "t" and "q" are not exactly of length 3 and 4
   *   respectively.
   */
  fun JSONObjectToPoseOrNull(jsonObject: JSONObject?): Pose? {
    if (jsonObject == null) {
      return null
    }
    // Each `?: return null` exits the whole function, so a missing or non-array "t" or "q"
    // (optJSONArray gives null) yields null rather than a Pose, while a present field of the wrong
    // length still throws from the array reader.
    return Pose(
        JSONArrayToVector3OrNull(jsonObject.optJSONArray("t")) ?: return null,
        JSONArrayToQuaternionOrNull(jsonObject.optJSONArray("q")) ?: return null,
    )
  }

  /**
   * Tries the standard hyphenated form first, and only after an IllegalArgumentException falls
   * back to two comma-separated 64-bit halves, the first becoming the most significant bits.
   */
  fun convertToUUID(str: String): UUID {
    try {
      return UUID.fromString(str)
    } catch (e: IllegalArgumentException) {
      // Fallback: parse "long0, long1" or "0x<hex0>, 0x<hex1>"
      val parts = str.trim().split(",")
      // Exactly one comma is required, so "1,2,3" or a bare "12" is rejected here.
      if (parts.size != 2) {
        throw IllegalArgumentException("$str is not a valid UUID")
      }
      var msb: Long? = null
      var lsb: Long? = null
      for ((idx, part) in parts.withIndex()) {
        val p = part.trim()
        when {
          // Hex halves are parsed in base 16 after the prefix, so "0x10, 0x2" gives msb 16 and lsb
          // 2; the prefix check is case-sensitive, so "0X10" goes to the decimal branch and fails
          // there.
          p.startsWith("0x") -> {
            try {
              val v = p.substring(2).toLongOrNull(16) ?: p.substring(2).toULong(16).toLong()
              if (idx == 0) {
                msb = v
              } else {
                lsb = v
              }
            } catch (nfe: NumberFormatException) {
              // Number errors are rewrapped so they surface as IllegalArgumentException, the same
              // type as the other rejections in this function.
              throw IllegalArgumentException(nfe)
            }
          }
          else -> {
            try {
              // Decimal halves may end in "L", so "123L, -5" gives msb 123 and lsb -5; negative
              // halves are accepted because both are signed Longs.
              val v = p.removeSuffix("L").toLong()
              if (idx == 0) {
                msb = v
              } else {
                lsb = v
              }
            } catch (nfe: NumberFormatException) {
              throw IllegalArgumentException(nfe)
            }
          }
        }
      }
      if (msb == null || lsb == null) {
        throw IllegalArgumentException("$str is not a valid UUID")
      }
      return UUID(msb, lsb)
    }
  }

  /**
   * Returns a UUID parsed from the specified string, given either in standard UUID form or as two
   * comma separated longs (decimal or "0x" prefixed hexadecimal).
   *
   * @throws IllegalArgumentException if the string is not a valid UUID
   */
  fun JSONObjectToUUIDOrNull(value: String): UUID {
    return convertToUUID(value)
  }

  /**
   * Always returns a non-null Uri; any exception from Uri.parse is rethrown wrapped in
   * IllegalArgumentException.
   */
  fun JSONObjectToURIOrNull(value: String): Uri {
    try {
      return Uri.parse(value)
    } catch (e: Exception) {
      throw IllegalArgumentException(e)
    }
  }

  /**
   * Reads an array of two-element arrays, each [key, value], converting both sides by type name; a
   * null array gives null and an empty one gives an empty map.
   */
  fun JSONObjectToMapOrNull(
      jsonArray: JSONArray?,
      keyType: String,
      valueType: String
  ): HashMap<Any, Any>? {
    if (jsonArray == null) {
      return null
    }
    val map = HashMap<Any, Any>()
    for (i in 0..<jsonArray.length()) {
      val subArray = jsonArray.getJSONArray(i)
      val key = parseMapKey(subArray, keyType)
      val value = parseMapValue(subArray, valueType)
      // A repeated key overwrites the earlier entry, so [[1, 2], [1, 3]] with Int keys and values
      // yields {1=3}.
      map[key] = value
    }
    return map
  }

  fun parseMapKey(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, 0)
  }

  fun parseMapValue(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, 1)
  }

  /**
   * Index 0 selects the key and 1 the value; the type name must match one of the listed spellings
   * exactly, and any other, such as "Double" or "int", throws IllegalStateException.
   */
  fun parseMapKeyValue(map: JSONArray, type: String, index: Int): Any {
    // For "Pose" the element must be an object with both "t" and "q" arrays, because
    // JSONObjectToPoseOrNull returns null otherwise and that null is turned into an
    // IllegalStateException.
    when (type) {
      "Int" -> return map.getInt(index)
      "Long" -> return map.getLong(index)
      "String" -> return map.getString(index)
      "Float" -> return map.getDouble(index).toFloat()
      "Vector2" ->
          return JSONArrayToVector2OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector2 due to incorrect format")
      "Vector3" ->
          return JSONArrayToVector3OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector3 due to incorrect format")
      "Vector4" ->
          return JSONArrayToVector4OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector4 due to incorrect format")
      "Pose" ->
          return JSONObjectToPoseOrNull(map.getJSONObject(index))
              ?: throw IllegalStateException("Could not parse Pose due to incorrect format")
      else -> throw IllegalStateException("Could not parse Map due to incorrect Type")
    }
  }

  /**
   * Returns a vector3 parsed from the specified JSONArray or the default value if the JSONArray is
   * null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 3
   */
  fun JSONArrayToVector3OrDefault(
      jsonArray: JSONArray?,
      default: Vector3 = Vector3(0f)
  ): Vector3 {
    // Only a null array falls back to the default; a present array of the wrong length still
    // throws.
    return JSONArrayToVector3OrNull(jsonArray) ?: default
  }

  /**
   * Returns a quaternion parsed from the specified JSONArray or the default value if the JSONArray
   * is null.
   *
   * @throws IllegalArgumentException if the JSONArray is not exactly of length 4
   */
  fun JSONArrayToQuaternionOrDefault(
      jsonArray: JSONArray?,
      default: Quaternion = Quaternion()
  ): Quaternion {
    return JSONArrayToQuaternionOrNull(jsonArray) ?: default
  }

  /** Returns a float array initialized from the specified JSONArray */
  fun JSONArrayToFloatArray(jsonArray: JSONArray): FloatArray {
    // The array is sized from length() up front, so an empty JSONArray gives an empty FloatArray;
    // the loop overwrites every zero fill.
    val floatArray = FloatArray(jsonArray.length()) { 0f }
    for (i in 0..<jsonArray.length()) {
      floatArray[i] = jsonArray.getDouble(i).toFloat()
    }
    return floatArray
  }
}
