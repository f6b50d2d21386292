/*
 * Renders an introspection dump: as text (one "path = value unit" line per value), as a JSON
 * object keyed by path with value, type, unit and description, or as a listing of the nodes'
 * metadata without values. Lines follow the order of the values, or of the metadata for a listing.
 */
package com.meta.spatial.introspection

import org.json.JSONObject

object DumpFormatter {
  fun formatText(values: Map<String, Value>, metadata: List<NodeMetadata>): String {
    val byPath = metadata.associateBy { it.path }
    return values.entries.joinToString("\n") { (path, value) ->
      val unit = byPath[path]?.unit?.let { " $it" } ?: ""
      "$path = ${value.value}$unit"
    }
  }

  fun formatJson(values: Map<String, Value>, metadata: List<NodeMetadata>): String {
    val byPath = metadata.associateBy { it.path }
    val json = JSONObject()
    for ((path, value) in values) {
      val md = byPath[path]
      json.put(
          path,
          JSONObject()
              .put("value", value.value)
              .put("type", md?.type?.name)
              .put("unit", md?.unit)
              .put("description", md?.description))
    }
    return json.toString(2)
  }

  fun formatListing(metadata: List<NodeMetadata>): String =
      metadata.joinToString("\n") {
        "${it.path}  ${it.type}  ${it.visibility}  ${it.unit ?: "-"}  ${it.description}"
      }
}
