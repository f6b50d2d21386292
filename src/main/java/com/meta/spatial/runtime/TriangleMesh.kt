/*
 * Wraps a mesh that lives in native memory. The init block builds it from vertex and index counts,
 * material index ranges and the materials' native handles, and keeps only the returned handle on
 * the Kotlin side. The update methods pass that handle, with new vertex or index data, to native
 * code. destroy frees the mesh once, and any update after that receives a handle of 0.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

/**
 * A `Mesh` object created directly on the native C++ side.
 *
 * The mesh holds vertex attributes, indices, and material information. Materials are assigned
 * to segments of the mesh based on index ranges.
 *
 * @constructor Creates a mesh with the specified size, materials, and material ranges
 */
@DoNotStripNative
@HoldsNativeHandle
class TriangleMesh(
    numberVertices: Int,
    numberOfIndices: Int,
    materialRanges: IntArray,
    materials: Array<SceneMaterial>,
) {
  /**
   * Holds a copy of the constructor's materials, so they stay referenced from Kotlin while the
   * native mesh exists; destroy empties it.
   */
  private var materials: Array<SceneMaterial> = arrayOf()

  fun getMaterials() = materials

  /**
   * Zero means there is no native mesh. This initializer runs before the init block at the bottom,
   * because Kotlin runs initializers and init blocks in textual order. The init block must stay
   * after this declaration, or the handle it sets would be reset to 0.
   */
  var handle: Long = 0
    private set

  /**
   * Updates the geometry data for a contiguous range of vertices.
   *
   * @param startIndex The index of the first vertex to update
   * @param positions Vertex position data (can be null)
   * @param normals Vertex normal data (can be null)
   * @param uvs Vertex texture coordinate data (can be null)
   * @param colors Vertex color data (can be null)
   */
  fun updateGeometry(
      startIndex: Int,
      positions: FloatArray?,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?
  ) {
    nativeUpdateGeometry(handle, startIndex, positions, normals, uvs, colors)
  }

  /**
   * Updates the primitive indices data for a contiguous range of indices.
   *
   * @param startIndex The index of the first index to update
   * @param indices New index data
   */
  fun updatePrimitives(startIndex: Int, indices: IntArray) {
    nativeUpdatePrimitives(handle, startIndex, indices)
  }

  /**
   * Destroys the mesh and releases native resources.
   *
   * This releases the underlying C++ mesh object. After this call, the mesh
   * can no longer be used.
   */
  fun destroy() {
    // The zero check makes destroy repeatable: a second call, such as the scheduled call from
    // finalize after an explicit destroy, skips the native release.
    if (handle != 0.toLong()) {
      nativeDestroy(handle)
      handle = 0
    }
    materials = arrayOf()
  }

  protected fun finalize() {
    // Hands destroy to MainThreadCleanup rather than running it on the finalizer thread.
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  private external fun nativeCreateMesh(
      numberVertices: Int,
      indexCount: Int,
      materialRanges: IntArray,
      materials: LongArray
  ): Long

  private external fun nativeDestroy(h: Long)

  private external fun nativeUpdateGeometry(
      h: Long,
      start: Int,
      position: FloatArray?,
      normal: FloatArray?,
      uv: FloatArray?,
      colors: IntArray?,
  )

  private external fun nativeUpdatePrimitives(h: Long, start: Int, indices: IntArray)

  init {
    // Copying the array means later changes to the caller's array don't alter the stored one; the
    // SceneMaterial objects themselves are shared.
    this.materials = materials.copyOf()
    // Material handles are sent as a LongArray in the same order as materials, so entry i on the
    // native side comes from materials[i].
    handle =
        nativeCreateMesh(
            numberVertices,
            numberOfIndices,
            materialRanges,
            materials.map { it.handle }.toLongArray())
  }
}
