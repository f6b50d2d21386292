/*
 * Counters of the data model's component reads and writes and of the component pools, and their
 * publication as introspection gauges under /aether/datamodel/stats. ensureRegistered publishes
 * them once per process; later calls do nothing.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value

/**
 * Top-level mutable counters that the nodes registered below read through closures, so every
 * introspection read returns the value at that moment rather than at registration.
 */
var DM_Stats_ComponentSets: Long = 0
var DM_Stats_ComponentSetSkips: Long = 0
var DM_Stats_ComponentGets: Long = 0
var DM_Stats_ComponentCacheChecks: Long = 0
var DM_Stats_ComponentCacheSuccess: Long = 0
var DM_Stats_Reset_Count: Long = 0
var CP_Stats_ComponentBorrows: Long = 0
var CP_Stats_ComponentBorrowFailedDirty: Long = 0
var CP_Stats_ComponentBorrowFailedNotCachable: Long = 0
var CP_Stats_ComponentCreates: Long = 0

object DataModelStatsIntrospection {
  private var registered = false

  /**
   * Synchronized so that only one thread tests and sets registered, and two concurrent first calls
   * cannot both register the nodes.
   */
  @Synchronized
  fun ensureRegistered() {
    if (registered) return
    // Set before the loop, so a later call does not retry paths that failed to register.
    registered = true
    // Each key becomes a path suffix and a description; for example "pool_borrow_failed_dirty"
    // registers at /aether/datamodel/stats/pool_borrow_failed_dirty, described as "pool borrow
    // failed dirty".
    val counters =
        mapOf<String, () -> Long>(
            "component_sets" to { DM_Stats_ComponentSets },
            "component_set_skips" to { DM_Stats_ComponentSetSkips },
            "component_gets" to { DM_Stats_ComponentGets },
            "component_cache_checks" to { DM_Stats_ComponentCacheChecks },
            "component_cache_success" to { DM_Stats_ComponentCacheSuccess },
            "reset_count" to { DM_Stats_Reset_Count },
            "pool_borrows" to { CP_Stats_ComponentBorrows },
            "pool_borrow_failed_dirty" to { CP_Stats_ComponentBorrowFailedDirty },
            "pool_borrow_failed_not_cachable" to { CP_Stats_ComponentBorrowFailedNotCachable },
            "pool_creates" to { CP_Stats_ComponentCreates },
        )
    for ((name, read) in counters) {
      // The catch is inside the loop, so the remaining counters still register when one path
      // throws; other exception types propagate.
      try {
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/$name",
                type = NodeType.Counter,
                description = name.replace('_', ' '),
                reader = { Value.LongValue(read()) },
                unit = "count",
            ))
      } catch (e: IllegalStateException) {
        // already registered at that path
      }
    }
  }
}
