/*
 * Panel sizes in meters set per entity (by the panel dimensions component); a panel built for the
 * entity takes them over its config's width and height.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import java.util.concurrent.ConcurrentHashMap

object PanelDimensionsOverrides {
  private val dimensions = ConcurrentHashMap<Long, Vector2>()

  fun get(entity: Entity): Vector2? = dimensions[entity.id]

  fun set(entity: Entity, size: Vector2) {
    dimensions[entity.id] = size
  }
}
