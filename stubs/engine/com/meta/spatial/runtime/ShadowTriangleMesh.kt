/*
 * Stand-in for the engine's triangle meshes behind TriangleMesh (libMetaSpatialSDK): each gets a
 * handle and keeps its materials, which a scene mesh built from it takes over. Geometry updates
 * are not shadowed and do nothing.
 */
package com.meta.spatial.runtime

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TriangleMesh::class)
class ShadowTriangleMesh {
  @Implementation
  fun nativeCreateMesh(
      numberVertices: Int,
      indexCount: Int,
      materialRanges: IntArray,
      materials: LongArray,
  ): Long = SceneEngine.newMesh(materials)

  @Implementation
  fun nativeDestroy(h: Long) {
    SceneEngine.meshMaterials.remove(h)
  }
}
