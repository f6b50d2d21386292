/*
 * Stand-in for the engine's meshes behind SceneMesh (libMetaSpatialSDK): each created mesh gets a
 * handle and keeps the materials it was made with, and, for boxes, quads and panels, its bounds.
 * Files are not parsed: a loaded model has no materials, nodes or animations of its own here, so
 * its node matrices are the identity and its bounds empty. Geometry updates are not shadowed and
 * do nothing; destroying a mesh drops its record.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Vector3
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SceneMesh::class)
class ShadowSceneMesh {
  companion object {
    @Implementation
    @JvmStatic
    fun nativeDestroyStatic(handle: Long) {
      SceneEngine.meshMaterials.remove(handle)
      SceneEngine.meshBounds.remove(handle)
    }

    private val IDENTITY = Matrix44(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
  }

  @Implementation
  fun nativeCreateGlb(filename: String, defaultShaderOverride: String, defaultSceneOverride: Int): Long =
      SceneEngine.newMesh(LongArray(0))

  @Implementation
  fun nativeCreateGlbWithMaterials(filename: String, materials: LongArray, defaultSceneOverride: Int): Long =
      SceneEngine.newMesh(materials)

  @Implementation
  fun nativeCreateSphereWithMaterial(radius: Float, material: Long): Long =
      SceneEngine.newMesh(longArrayOf(material), Vector3(-radius), Vector3(radius))

  @Implementation
  fun nativeCreateBoxWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: Long,
  ): Long = SceneEngine.newMesh(longArrayOf(material), Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz))

  @Implementation
  fun nativeGetMaterialCount(mesh: Long): Int = SceneEngine.meshMaterials[mesh]?.size ?: 0

  @Implementation
  fun nativePopulateMaterials(mesh: Long): LongArray = SceneEngine.meshMaterials[mesh] ?: LongArray(0)

  /** Materials made in the stand-in carry no names. */
  @Implementation fun nativeGetMaterialName(mesh: Long, materialIndex: Int): String = ""

  @Implementation fun nativeGetNodeName(mesh: Long, index: Int): String = ""

  @Implementation fun nativeGetNodeLocalMatrix(mesh: Long, index: Int): Matrix44 = IDENTITY

  @Implementation fun nativeCalculateNodeGlobalMatrix(mesh: Long, index: Int): Matrix44 = IDENTITY

  @Implementation
  fun nativeComputeCombinedBounds(mesh: Long): Bound3D = SceneEngine.meshBounds[mesh] ?: Bound3D()

  @Implementation
  fun nativeGetAnimationTracks(mesh: Long): Array<AnimationTrack> = emptyArray()
}

/** The companion's natives, which build meshes from shapes and geometry. */
@Implements(className = "com.meta.spatial.runtime.SceneMesh\$Companion")
class ShadowSceneMeshCompanion {
  @Implementation
  fun nativeCreateDomeWithMaterial(radius: Float, material: Long): Long =
      SceneEngine.newMesh(longArrayOf(material), Vector3(-radius), Vector3(radius))

  @Implementation
  fun nativeCreateSkyBoxWithMaterial(radius: Float, material: Long): Long =
      SceneEngine.newMesh(longArrayOf(material), Vector3(-radius), Vector3(radius))

  @Implementation
  fun nativeCreateAxisWithMaterial(size: Float, thickness: Float, material: Long): Long =
      SceneEngine.newMesh(longArrayOf(material))

  @Implementation
  fun nativeCreateQuadWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: Long,
  ): Long = SceneEngine.newMesh(longArrayOf(material), Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz))

  @Implementation
  fun nativeCreateRoundedBoxWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      radx: Float,
      rady: Float,
      radz: Float,
      material: Long,
  ): Long = SceneEngine.newMesh(longArrayOf(material), Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz))

  /**
   * Radius, height and fractionOfCircle are ignored, so this surface records no bounds even though
   * that geometry has a size. nativeComputeCombinedBounds then gives the default Bound3D().
   */
  @Implementation
  fun nativeCreateCylinderSurfaceWithMaterial(
      radius: Float,
      height: Float,
      fractionOfCircle: Float,
      material: Long,
      materialBack: Long,
  ): Long = SceneEngine.newMesh(longArrayOf(material, materialBack))

  @Implementation
  fun nativeCreateEquirectSurfaceWithMaterial(
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      materialFront: Long,
  ): Long = SceneEngine.newMesh(longArrayOf(materialFront))

  @Implementation
  fun nativeCreatePanelWithMaterials(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      radx: Float,
      rady: Float,
      radz: Float,
      materialPanel: Long,
      materialGlass: Long,
  ): Long =
      SceneEngine.newMesh(
          longArrayOf(materialPanel, materialGlass), Vector3(minx, miny, minz), Vector3(maxx, maxy, maxz))

  /**
   * Unlike a mesh the engine would build from this geometry, the positions, normals, uvs, colors,
   * indices and material ranges are ignored here. Only a copy of materials is kept, and no bounds
   * are recorded, so nativeComputeCombinedBounds gives the default Bound3D() instead of the extent
   * of the vertices.
   */
  @Implementation
  fun nativeCreateMeshWithMaterials(
      positions: FloatArray,
      normals: FloatArray,
      uvs: FloatArray,
      uv1s: FloatArray,
      colors: IntArray,
      indices: IntArray,
      materialRanges: IntArray,
      materials: LongArray,
      createBVH: Boolean,
  ): Long = SceneEngine.newMesh(materials.copyOf())

  @Implementation
  fun nativeCreateWithTriangleMesh(handle: Long, createBVH: Boolean): Long =
      SceneEngine.newMesh(SceneEngine.meshMaterials[handle] ?: LongArray(0))
}
