/*
 * Describes one introspection node: its path key, type, visibility, description, optional unit,
 * and the reader that produces its current value on demand.
 */
package com.meta.spatial.introspection

/**
 * A read-only introspection path.
 *
 * [path] is the node's unique key in the registry; listing, snapshot and
 * subtree removal match it by `/`-separated subtree.
 *
 * [reader] is invoked on demand whenever the node is read or snapshotted.
 *
 * [visibility] defaults to [Visibility.Debug] — unless explicitly
 * promoted, a node is considered debug-only and hidden from list, read and
 * snapshot in production mode.
 */
data class Node(
    val path: String,
    val type: NodeType,
    val visibility: Visibility = Visibility.Debug,
    val description: String,
    val reader: () -> Value,
    val unit: String? = null,
) {
  /**
   * Copies every field except reader, so list can build metadata without running any reader.
   */
  fun toMetadata(): NodeMetadata =
      NodeMetadata(
          path = path,
          type = type,
          visibility = visibility,
          description = description,
          unit = unit,
      )
}
