/*
 * Declares the JNI entry points of the native introspection registry and turns the strings they
 * exchange back into Kotlin types. decodeValue parses one "path=T:payload" entry, and
 * decodeMetadata parses one pipe-separated record through splitEscaped. Both return null rather
 * than throw on malformed input. nativeSetProductionMode is the binding IntrospectionRegistry
 * calls.
 */
package com.meta.spatial.introspection

import com.meta.spatial.core.DoNotStripNative

/**
 * Raw JNI bindings for the native introspection registry.
 *
 * Values cross the JNI boundary as pre-encoded strings; the helpers below
 * decode them into typed Kotlin values.
 */
@DoNotStripNative
internal object NativeIntrospectionRegistry {
  @JvmStatic external fun nativeRead(path: String): String?

  @JvmStatic external fun nativeSnapshot(pathPrefix: String): Array<String>

  @JvmStatic external fun nativeList(pathPrefix: String): Array<String>

  @JvmStatic external fun nativeUnregister(path: String): Boolean

  @JvmStatic external fun nativeUnregisterSubtree(prefix: String): Int

  @JvmStatic external fun nativeSetProductionMode(value: Boolean)

  // ---------------------------------------------------------------------------
  // Encoding helpers — decode native strings back to typed Kotlin values.
  // ---------------------------------------------------------------------------

  /** Decode an encoded snapshot entry "path=T:payload" into a Value. */
  fun decodeValue(encoded: String): Pair<String, Value>? {
    val eq = encoded.indexOf('=')
    // The path ends at the first '=', and a type code plus ':' must follow. For "/a/b=L:42", eq is
    // 4, the type is 'L' and the payload is "42". "x=S:" also passes and yields an empty string.
    if (eq < 0 || eq + 2 >= encoded.length || encoded[eq + 2] != ':') return null
    val path = encoded.substring(0, eq)
    val type = encoded[eq + 1]
    val payload = encoded.substring(eq + 3)
    // Number parse failures become null, an unknown type code returns null from inside the when,
    // and 'B' is true only for payload "1".
    return try {
      val value: Value =
          when (type) {
            'D' -> Value.DoubleValue(payload.toDouble())
            'L' -> Value.LongValue(payload.toLong())
            'S' -> Value.StringValue(payload)
            'B' -> Value.BoolValue(payload == "1")
            else -> return null
          }
      path to value
    } catch (e: NumberFormatException) {
      null
    }
  }

  /**
   * Decode an encoded metadata string "path|type|visibility|description|unit"
   * into NodeMetadata with Kotlin enums. Values containing `|` or `\` are
   * escaped with `\`. An empty unit decodes to null.
   */
  fun decodeMetadata(encoded: String): NodeMetadata? {
    val parts = splitEscaped(encoded)
    // Exactly five fields are required, so an unescaped '|' inside any field rejects the record.
    if (parts.size != 5) return null
    val type =
        try {
          NodeType.valueOf(parts[1])
        } catch (e: IllegalArgumentException) {
          return null
        }
    val visibility =
        try {
          Visibility.valueOf(parts[2])
        } catch (e: IllegalArgumentException) {
          return null
        }
    // An empty unit field and no unit decode the same, both to null.
    val unit = parts[4].ifEmpty { null }
    return NodeMetadata(
        path = parts[0],
        type = type,
        visibility = visibility,
        description = parts[3],
        unit = unit,
    )
  }

  // Split by '|' while honoring '\' escapes. '\\' decodes to '\' and '\|'
  // decodes to '|'; any other sequence passes through unchanged.
  internal fun splitEscaped(encoded: String): List<String> {
    val out = ArrayList<String>()
    val current = StringBuilder(encoded.length)
    var i = 0
    while (i < encoded.length) {
      val c = encoded[i]
      // For "a\|b|c" the escaped pipe stays as text, giving ["a|b", "c"]; a lone trailing
      // backslash fails this check and is kept as a plain character.
      if (c == '\\' && i + 1 < encoded.length) {
        val next = encoded[i + 1]
        if (next == '\\' || next == '|') {
          current.append(next)
          i += 2
          continue
        }
        // Unknown escape — keep literal (append the backslash, move on).
      }
      if (c == '|') {
        out.add(current.toString())
        current.setLength(0)
      } else {
        current.append(c)
      }
      i++
    }
    // The last field is added after the loop, so n separators give n+1 fields and empty input
    // gives one empty field.
    out.add(current.toString())
    return out
  }
}
