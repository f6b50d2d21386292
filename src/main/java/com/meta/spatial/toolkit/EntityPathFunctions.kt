/*
 * Supplies a bounded LRU set used for collision warnings, plus thin Entity extensions that forward
 * to EntityPath. JvmName makes Java see these functions as members of the class EntityPathKt.
 */
@file:JvmName("EntityPathKt")

package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import java.util.Collections

fun <T> newBoundedLruSet(maxSize: Int): MutableSet<T> {
  require(maxSize > 0) { "maxSize must be positive, was $maxSize" }
  // Setting accessOrder to true makes re-adding a key move it to the newest end of the order.
  val map =
      object : LinkedHashMap<T, Boolean>(maxSize, 0.75f, true) {
        // The oldest entry is dropped once size exceeds maxSize; with maxSize 2, adding a, b and c
        // evicts a.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, Boolean>?): Boolean =
            size > maxSize
      }
  // The returned set is not synchronized, so callers that share it across threads must lock it, as
  // EntityPath does.
  return Collections.newSetFromMap(map)
}

/**
 * Resolves a path relative to the receiver entity. See [EntityPath.findRelative].
 *
 * @param path The relative path to resolve
 * @return The resolved entity or null if not found
 */
@SpatialSDKExperimentalAPI
fun Entity.findByPath(path: String): Entity? = EntityPath.findRelative(this, path)

/**
 * Finds a direct child entity by its [Named] name. See [EntityPath.childOf].
 *
 * @param name The name of the child entity to find
 * @return The child entity or null if not found
 */
@SpatialSDKExperimentalAPI
fun Entity.findChildByName(name: String): Entity? = EntityPath.childOf(this, name)

/**
 * Constructs a full path by walking up the parent hierarchy. See [EntityPath.pathOf].
 *
 * @return The full path from root to this entity, or null if any [Named] in the chain is
 *   missing or empty.
 */
@SpatialSDKExperimentalAPI
fun Entity.getPath(): String? = EntityPath.pathOf(this)
