/*
 * Where a ray or pointer hit the scene: the entity and scene object hit, the node and mesh element,
 * the distance, and the hit point, normal and texture coordinate.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

class HitInfo(
    val entity: Entity?,
    val sceneObjectHandle: Long,
    val nodeId: Int,
    val meshElementId: Int,
    val distance: Float,
    val point: Vector3,
    val normal: Vector3,
    val textureCoordinate: Vector2,
)
