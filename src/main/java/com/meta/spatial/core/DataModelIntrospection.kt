/*
 * Publishes four debug gauges that report DataModel listener counts through the introspection
 * registry, and returns handles for the nodes that registered. Each gauge reads its count only
 * when a snapshot is taken, through its snapshotFn lambda. The registrations are independent: an
 * IllegalStateException on one node is swallowed and leaves that node out of the list.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility

fun registerDataModelListenerIntrospection(dm: DataModel): List<Handle> {
  // Runs first, so the stats introspection is registered before any listener gauge.
  DataModelStatsIntrospection.ensureRegistered()

  // Only successful registrations are added, so the list can hold fewer than four handles, or
  // none.
  val handles = mutableListOf<Handle>()

  try {
    // Each lambda captures dm, so every snapshot reads the live DataModel.
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/attribute_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered attribute listeners",
                reader = { Value.LongValue(dm.attributeListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Registration failed; skip this node
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/component_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered component listeners",
                reader = { Value.LongValue(dm.componentListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Registration failed; skip this node
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/event_entity_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Entities with event listeners",
                reader = { Value.LongValue(dm.eventListenerEntityCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Registration failed; skip this node
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/delete_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered delete listeners",
                reader = { Value.LongValue(dm.deleteListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Registration failed; skip this node
  }

  return handles
}
