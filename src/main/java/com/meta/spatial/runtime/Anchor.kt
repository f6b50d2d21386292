/*
 * A spatial anchor of the mixed reality scene, known to the engine by its handle and UUID, with
 * the types the scene's anchor queries take and return.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Vector3
import java.util.UUID

class Anchor(val handle: Long, val uuid: UUID) {
  /** The anchors that make up a room. */
  class RoomLayout(val floorUuid: UUID?, val ceilingUuid: UUID?, val wallUuids: Array<UUID>)

  /** Triangle faces of an anchor: three indices per face into vertices. */
  class SpaceTriangleMesh(val vertices: Array<Vector3>, val indices: IntArray)

  /** Which anchors to discover; null means no restriction. */
  class FetchOptions(
      val uuids: Array<UUID>? = null,
      val componentTypes: Array<SpaceComponentType>? = null,
  )

  /** Components an anchor can have (OpenXR space component types). */
  enum class SpaceComponentType {
    LOCATABLE,
    STORABLE,
    SHARABLE,
    BOUNDED_2D,
    BOUNDED_3D,
    SEMANTIC_LABELS,
    ROOM_LAYOUT,
    SPACE_CONTAINER,
    TRIANGLE_MESH,
  }
}
