/*
 * Keeps the process-wide introspection nodes in a concurrent map keyed by path and answers
 * register, unregister, list, read and snapshot calls against it. Each query runs the shared
 * subtree matcher first. When the volatile production flag is set, it then drops Debug nodes
 * before building metadata or calling a reader. The flag is pushed to the native registry at
 * startup and on each test override.
 */
package com.meta.spatial.introspection

import com.meta.spatial.core.BuildConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton authority for the introspection tree.
 *
 * Registered nodes and their typed readers are kept in an in-process map
 * keyed by path. Production-mode filtering of Debug-visibility nodes is
 * applied here in the list, read and snapshot paths; the flag is also
 * mirrored into the native registry.
 */
object IntrospectionRegistry {

  /**
   * Concurrent map, so callers need no lock; iteration in list, snapshot and subtree removal is
   * weakly consistent with concurrent changes.
   */
  private val nodes = ConcurrentHashMap<String, Node>()

  /**
   * Volatile so a test override is seen by queries on other threads.
   */
  @Volatile private var productionMode: Boolean = !BuildConfig.DEBUG

  init {
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(productionMode)
    } catch (e: UnsatisfiedLinkError) {
      // Native .so not loaded yet (unit tests or isolated Kotlin-only
      // harnesses).
    }
  }

  /** Test-only override for the production-mode flag. */
  @JvmStatic
  fun setProductionModeForTesting(value: Boolean) {
    productionMode = value
    // Mirror the flag into the native registry so read/snapshot paths
    // honor the same filter.
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(value)
    } catch (e: UnsatisfiedLinkError) {
      // Native .so not loaded — no-op. Happens under pure-Kotlin unit tests.
    }
  }

  @JvmStatic
  fun clearForTesting() {
    nodes.clear()
  }

  /**
   * Register a node. Throws if a node already exists at the same path.
   * The returned handle removes the node from the registry.
   */
  fun register(node: Node): Handle {
    val previous = nodes.putIfAbsent(node.path, node)
    // putIfAbsent makes check-and-insert atomic: of two registrations at one path, one wins and
    // the other gets IllegalStateException from check.
    check(previous == null) {
      "Introspection node already registered at path: ${node.path}"
    }
    // The removal lambda removes the entry at the path only while it still holds this same node.
    return Handle(node.path) { path -> if (nodes.remove(path, node)) node else null }
  }

  /** Remove the node at [path]. Returns false if absent. */
  fun unregister(path: String): Boolean = nodes.remove(path) != null

  /** Remove every node whose path is equal to or nested under [prefix]. */
  fun unregisterSubtree(prefix: String): Int {
    var count = 0
    // ConcurrentHashMap allows removal through its key iterator, so the subtree is pruned in one
    // pass without copying keys.
    val it = nodes.keys.iterator()
    while (it.hasNext()) {
      val path = it.next()
      if (matchesSubtree(path, prefix)) {
        it.remove()
        count++
      }
    }
    return count
  }

  /**
   * List metadata for nodes matching [pathPrefix]. In production mode,
   * Debug-visibility nodes are left out.
   */
  fun list(pathPrefix: String = "/"): List<NodeMetadata> {
    val out = mutableListOf<NodeMetadata>()
    for ((path, node) in nodes) {
      if (!matchesPrefixListing(path, pathPrefix)) continue
      if (productionMode && node.visibility == Visibility.Debug) continue
      out.add(node.toMetadata())
    }
    return out
  }

  /** Invoke the reader at [path]. Returns null for missing or filtered. */
  fun read(path: String): Value? {
    val node = nodes[path] ?: return null
    if (productionMode && node.visibility == Visibility.Debug) return null
    return node.reader()
  }

  /** Read every node whose path matches [pathPrefix]. */
  fun snapshot(pathPrefix: String = "/"): Map<String, Value> {
    val out = LinkedHashMap<String, Value>()
    for ((path, node) in nodes) {
      if (!matchesPrefixListing(path, pathPrefix)) continue
      if (productionMode && node.visibility == Visibility.Debug) continue
      // Every matching reader is called once per snapshot; one that throws ends the whole snapshot
      // with that exception.
      out[path] = node.reader()
    }
    return out
  }

  // Subtree semantics: "/a/b" does NOT match "/a/bogus". An empty prefix or
  // "/" matches every path.
  internal fun matchesSubtree(path: String, prefix: String): Boolean =
      if (prefix.isEmpty() || prefix == "/") {
        true
      } else when {
        !path.startsWith(prefix) -> false
        path.length == prefix.length -> true
        // The '/' check stops partial segment matches: "/a/bogus" passes startsWith("/a/b"), but
        // path[4] is 'o', so false; for "/a/b/c", path[4] is '/', so true.
        path[prefix.length] == '/' -> true
        else -> false
      }

  // Listing operations use subtree semantics; a prefix like "/a/b" matches
  // both the node "/a/b" and its descendant "/a/b/c".
  private fun matchesPrefixListing(path: String, prefix: String): Boolean =
      matchesSubtree(path, prefix)
}
