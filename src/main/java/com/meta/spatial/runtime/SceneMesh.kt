/*
 * Wraps a native mesh handle so Kotlin code can build, load, query and change renderable meshes.
 * The companion's factories either call a native create function and pass the returned handle to a
 * constructor, or call a constructor that creates the mesh itself. Every constructor ends in
 * adopt, which registers the handle with NativeHandleCleaner so that destroy or collection frees
 * it. Materials are either set eagerly from the factory's arguments or wrapped lazily from native
 * handles under materialsLock. Node names, animation names and combined bounds are computed once
 * on first use and cached for the object's lifetime.
 */
package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector3

/**
 * Class to create and manipulate meshes from local files or created from predefined shapes.
 *
 * Each SceneMesh instance represents a native mesh object that can be rendered in the scene. The class
 * supports multiple material assignments, node manipulation, and mesh updates. Materials are lazily
 * resolved from native to Kotlin objects.
 *
 * ### Key Features:
 * - Multiple material support with lazy resolution
 * - Real-time mesh updates and node transformations
 * - Factory methods for common shapes (box, sphere, cylinder)
 * - File loading for 3D models
 * - Animation track access and node hierarchy navigation
 * - Bounds computation for spatial queries
 *
 * ### Performance Notes:
 * Materials are cached after first access. Node properties provide fast lookup via lazy initialization.
 * Use destroy() for immediate cleanup or let automatic GC handle it.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneMesh {
  /**
   * Guards _materials and _materialsResolved, so the lazy getter and destroy never interleave; a
   * populate cannot run halfway through a destroy, and the reverse also holds.
   */
  private val materialsLock = Any()

  @DoNotStripNative
  companion object {
    // The constructors check SpatialLogger.isLoggable before each log call, so the message pair
    // and attribute map are only built when that level is enabled for the MESH category.
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.MESH, "SceneMesh")

    /**
     * Loads a mesh from a local file with optional shader override.
     *
     * @param filename Path to the 3D model file
     * @param defaultShaderOverride Shader override to apply by default
     * @param defaultSceneOverride Default scene index to load from the file
     * @return SceneMesh instance loaded from the file
     */
    fun loadLocalFile(
        filename: String,
        defaultShaderOverride: String = "",
        defaultSceneOverride: Int = -1,
    ): SceneMesh {
      // Passes the arguments straight to the public file constructor, which sets no eager
      // materials, so materials are wrapped from the file's native materials on first access.
      return SceneMesh(filename, defaultShaderOverride, defaultSceneOverride)
    }

    /**
     * Loads a mesh from a local file with custom materials and optional scene override.
     * This allows overriding the materials loaded from the file with custom ones.
     *
     * @param filename Path to the 3D model file
     * @param materials List of custom SceneMaterial instances to replace file materials
     * @param defaultSceneOverride Default scene index to load from the file
     * @return SceneMesh instance loaded from the file with custom materials
     */
    fun loadLocalFile(
        filename: String,
        materials: List<SceneMaterial>,
        defaultSceneOverride: Int = -1,
    ): SceneMesh {
      // AssertionError is an Error, not an Exception, so callers that catch Exception will not
      // catch this rejection of an empty list.
      if (materials.isEmpty()) {
        throw AssertionError("Must provide at least one material")
      }
      // The parameter type forbids nulls, so this check only matters when a caller that bypasses
      // Kotlin's null typing passes a list holding nulls.
      if (!materials.all { it != null }) {
        throw AssertionError("Material list cannot contain null entries")
      }
      // The protected file constructor adopts the native handle first and then records this list
      // as the eager materials, so the getter never reads the file's own materials.
      return SceneMesh(filename, materials, defaultSceneOverride)
    }

    /**
     * Creates a box mesh with the specified dimensions and material.
     *
     * @param minx Minimum X coordinate
     * @param miny Minimum Y coordinate
     * @param minz Minimum Z coordinate
     * @param maxx Maximum X coordinate
     * @param maxy Maximum Y coordinate
     * @param maxz Maximum Z coordinate
     * @param material Material to apply to the box mesh
     * @return SceneMesh instance representing the box
     */
    fun box(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: SceneMaterial,
    ): SceneMesh {
      // The constructor creates the native box itself and sets the single material eagerly before
      // adopting the handle.
      return SceneMesh(minx, miny, minz, maxx, maxy, maxz, material)
    }

    /**
     * Creates a box mesh using Vector3 min/max points and a material.
     *
     * @param min Minimum corner of the box
     * @param max Maximum corner of the box
     * @param material Material to apply to the box mesh
     * @return SceneMesh instance representing the box
     */
    fun box(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh {
      return SceneMesh(min, max, material)
    }

    /**
     * Creates a sphere mesh with the specified radius and material.
     *
     * @param radius Radius of the sphere
     * @param material Material to apply to the sphere mesh
     * @return SceneMesh instance representing the sphere
     */
    fun sphere(radius: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(radius, material)
    }

    /**
     * Creates a dome mesh with the specified radius and material.
     *
     * @param radius Radius of the dome
     * @param material Material to apply to the dome mesh
     * @return SceneMesh instance representing the dome
     */
    fun dome(radius: Float, material: SceneMaterial): SceneMesh {
      // The native dome is created here in the companion, and the constructor only records the
      // material and adopts the returned handle.
      return SceneMesh(nativeCreateDomeWithMaterial(radius, material.handle), material)
    }

    /**
     * Creates a skybox mesh with the specified radius and material.
     * Skyboxes are typically used for environment backgrounds.
     *
     * @param radius Radius of the skybox
     * @param material Material to apply to the skybox mesh
     * @return SceneMesh instance representing the skybox
     */
    fun skybox(radius: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(nativeCreateSkyBoxWithMaterial(radius, material.handle), material)
    }

    /**
     * Creates a coordinate axis mesh.
     *
     * @param size Length of each axis
     * @param thickness Thickness of each axis line
     * @param material Material to apply to the axis mesh
     * @return SceneMesh instance representing the axis system
     */
    fun axis(size: Float, thickness: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(nativeCreateAxisWithMaterial(size, thickness, material.handle), material)
    }

    /**
     * Creates a quad mesh (2D plane) using Vector3 min/max points and a material.
     *
     * @param min Minimum corner of the quad
     * @param max Maximum corner of the quad
     * @param material Material to apply to the quad mesh
     * @return SceneMesh instance representing the quad
     */
    fun quad(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh {
      return SceneMesh(
          nativeCreateQuadWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.handle),
          material,
      )
    }

    /**
     * Creates a rounded box mesh with customizable edge radii.
     *
     * @param min Minimum corner of the box
     * @param max Maximum corner of the box
     * @param edgeRadius Radius for rounded edges (x, y, z)
     * @param material Material to apply to the rounded box mesh
     * @return SceneMesh instance representing the rounded box
     */
    fun roundedBox(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        material: SceneMaterial,
    ): SceneMesh {
      return SceneMesh(
          nativeCreateRoundedBoxWithMaterial(
              min.x,
              min.y,
              min.z,
              max.x,
              max.y,
              max.z,
              edgeRadius.x,
              edgeRadius.y,
              edgeRadius.z,
              material.handle,
          ),
          material,
      )
    }

    /**
     * Creates a cylinder surface mesh with the specified dimensions.
     *
     * @param radius Radius of the cylinder
     * @param height Height of the cylinder
     * @param fractionOfCircle Fraction of the full circle to generate (0.0 to 1.0)
     * @param material Material for the front face of the cylinder
     * @param materialBack Optional material for the back face of the cylinder
     * @return SceneMesh instance representing the cylinder surface
     */
    fun cylinderSurface(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: SceneMaterial,
        materialBack: SceneMaterial? = null,
    ): SceneMesh {
      // When materialBack is null, native code receives 0L as the back material, and the eager
      // array has one entry. Otherwise it has two, so getMaterial(1) is only valid when a back
      // material was given.
      return SceneMesh(
          nativeCreateCylinderSurfaceWithMaterial(
              radius,
              height,
              fractionOfCircle,
              material.handle,
              materialBack?.handle ?: 0L,
          ),
          if (materialBack == null) {
            arrayOf(material)
          } else {
            arrayOf(material, materialBack)
          },
      )
    }

    /**
     * Creates an equirectangular surface mesh for 360-degree panoramic images.
     *
     * @param radius Radius of the surface
     * @param centralHorizontalAngle Central horizontal angle
     * @param upperVerticalAngle Upper vertical angle
     * @param lowerVerticalAngle Lower vertical angle
     * @param material Material to apply to the equirectangular surface
     * @return SceneMesh instance representing the equirectangular surface
     */
    fun equirectSurface(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        material: SceneMaterial,
    ): SceneMesh {
      return SceneMesh(
          nativeCreateEquirectSurfaceWithMaterial(
              radius,
              centralHorizontalAngle,
              upperVerticalAngle,
              lowerVerticalAngle,
              material.handle,
          ),
          material,
      )
    }

    /**
     * Creates a panel mesh with separate panel and glass materials.
     *
     * @param min Minimum corner of the panel
     * @param max Maximum corner of the panel
     * @param edgeRadius Radius for rounded edges (x, y, z)
     * @param materialPanel Material for the panel surface
     * @param materialGlass Material for the glass/transparent parts
     * @return SceneMesh instance representing the panel
     */
    fun panel(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        materialPanel: SceneMaterial,
        materialGlass: SceneMaterial,
    ): SceneMesh {
      // The eager array order is panel first and glass second, so index 0 is materialPanel and
      // index 1 is materialGlass.
      return SceneMesh(
          nativeCreatePanelWithMaterials(
              min.x,
              min.y,
              min.z,
              max.x,
              max.y,
              max.z,
              edgeRadius.x,
              edgeRadius.y,
              edgeRadius.z,
              materialPanel.handle,
              materialGlass.handle,
          ),
          materialPanel,
          materialGlass,
      )
    }

    /**
     * Creates a mesh from raw geometry data with multiple materials (version without uv1s).
     * Allows full control over mesh geometry and material assignment via material ranges.
     *
     * @param positions Vertex positions (flat array: x,y,z,x,y,z,...)
     * @param normals Vertex normals (flat array: x,y,z,x,y,z,...)
     * @param uvs Texture coordinates (flat array: u,v,u,v,...)
     * @param colors Vertex colors (packed integers)
     * @param indices Triangle indices
     * @param materialRanges Ranges defining which materials apply to which indices
     * @param materials Array of materials to apply
     * @param createBVH Whether to build a Bounding Volume Hierarchy
     * @return SceneMesh instance created from the geometry data
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean,
    ): SceneMesh {
      // An empty array stands for "no secondary UVs", so this overload shares the single native
      // entry point with the uv1s overload.
      val uv1s = FloatArray(0)
      // The materials array is copied so later writes to the caller's array do not change this
      // mesh's eager materials. The handles passed to native code are taken from the same array,
      // in the same order.
      return SceneMesh(
          nativeCreateMeshWithMaterials(
              positions,
              normals,
              uvs,
              uv1s,
              colors,
              indices,
              materialRanges,
              materials.map { it.handle }.toLongArray(),
              createBVH,
          ),
          materials.copyOf(),
      )
    }

    /**
     * Creates a mesh from raw geometry data with multiple materials and secondary UVs.
     *
     * @param positions Vertex positions (flat array: x,y,z,x,y,z,...)
     * @param normals Vertex normals (flat array: x,y,z,x,y,z,...)
     * @param uvs Primary texture coordinates (flat array: u,v,u,v,...)
     * @param uv1s Secondary texture coordinates (flat array: u,v,u,v,...)
     * @param colors Vertex colors (packed integers)
     * @param indices Triangle indices
     * @param materialRanges Ranges defining which materials apply to which indices
     * @param materials Array of materials to apply
     * @param createBVH Whether to build a Bounding Volume Hierarchy
     * @return SceneMesh instance created from the geometry data
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean,
    ): SceneMesh {
      // Same path as the overload above, but it forwards the caller's uv1s instead of an empty
      // array.
      return SceneMesh(
          nativeCreateMeshWithMaterials(
              positions,
              normals,
              uvs,
              uv1s,
              colors,
              indices,
              materialRanges,
              materials.map { it.handle }.toLongArray(),
              createBVH,
          ),
          materials.copyOf(),
      )
    }

    /**
     * Creates a single-sided quad mesh with the specified dimensions and material.
     * Creates a simple quad by constructing raw mesh data.
     *
     * @param halfWidth Half the width of the quad
     * @param halfHeight Half the height of the quad
     * @param material Material to apply to the quad mesh
     * @return SceneMesh instance representing the quad
     */
    fun singleSidedQuad(halfWidth: Float, halfHeight: Float, material: SceneMaterial): SceneMesh {
      // Four corners in the XY plane at z = 0, in counterclockwise order starting at bottom-left.
      // With halfWidth 1 and halfHeight 0.5, they are (-1,-0.5), (1,-0.5), (1,0.5) and (-1,0.5).
      val positions =
          floatArrayOf(
              // Bottom-left
              -halfWidth,
              -halfHeight,
              0f,
              // Bottom-right
              halfWidth,
              -halfHeight,
              0f,
              // Top-right
              halfWidth,
              halfHeight,
              0f,
              // Top-left
              -halfWidth,
              halfHeight,
              0f,
          )
      // Every vertex gets the +Z normal, matching the face that the counterclockwise winding below
      // makes the front.
      val normals =
          floatArrayOf(
              0f, 0f, 1f,
              0f, 0f, 1f,
              0f, 0f, 1f,
              0f, 0f, 1f)
      // V is flipped relative to position: the bottom vertices get v = 1 and the top vertices get
      // v = 0, while u runs 0 to 1 from left to right.
      val uvs =
          floatArrayOf(
              // Bottom-left
              0f,
              1f,
              // Bottom-right
              1f,
              1f,
              // Top-right
              1f,
              0f,
              // Top-left
              0f,
              0f,
          )
      // One color per vertex, with every bit set. The hex literal is out of Int range, so .toInt()
      // is needed and yields -1.
      val colors = intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
      // Two triangles, 0-1-2 and 0-2-3, share the diagonal from bottom-left to top-right. Both
      // wind counterclockwise when seen from +Z.
      val indices =
          intArrayOf(
              0,
              1,
              2,
              0,
              2,
              3,
          )
      // A single range that starts at index 0 and covers all six indices, so the one material at
      // index 0 of the materials array applies to both triangles.
      val materialRanges = intArrayOf(0, indices.size)
      // Goes through the overload without uv1s and skips the BVH, since a two-triangle quad needs
      // none.
      return meshWithMaterials(
          positions,
          normals,
          uvs,
          colors,
          indices,
          materialRanges,
          arrayOf(material),
          createBVH = false,
      )
    }

    /**
     * Creates a SceneMesh from an existing TriangleMesh.
     *
     * @param mesh TriangleMesh to convert to SceneMesh
     * @param createBVH Whether to build a Bounding Volume Hierarchy
     * @return SceneMesh instance created from the TriangleMesh
     */
    fun fromTriangleMesh(mesh: TriangleMesh, createBVH: Boolean): SceneMesh {
      // Native code builds the scene mesh from the triangle mesh's handle. The triangle mesh's
      // materials are copied so the two objects do not share one array.
      val meshHandle = nativeCreateWithTriangleMesh(mesh.handle, createBVH)
      return SceneMesh(meshHandle, mesh.getMaterials().copyOf())
    }

    // Static so the cleanup lambda in adopt can free a handle without holding a reference to the
    // SceneMesh it belongs to.
    @DoNotStripNative @JvmStatic external fun nativeDestroyStatic(handle: Long)

    private external fun nativeCreateDomeWithMaterial(radius: Float, material: Long): Long

    private external fun nativeCreateSkyBoxWithMaterial(radius: Float, material: Long): Long

    private external fun nativeCreateAxisWithMaterial(
        size: Float,
        thickness: Float,
        material: Long,
    ): Long

    private external fun nativeCreateQuadWithMaterial(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: Long,
    ): Long

    private external fun nativeCreateRoundedBoxWithMaterial(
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
    ): Long

    private external fun nativeCreateCylinderSurfaceWithMaterial(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: Long,
        materialBack: Long,
    ): Long

    private external fun nativeCreateEquirectSurfaceWithMaterial(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        materialFront: Long,
    ): Long

    private external fun nativeCreatePanelWithMaterials(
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
    ): Long

    private external fun nativeCreateMeshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: LongArray,
        createBVH: Boolean,
    ): Long

    private external fun nativeCreateWithTriangleMesh(handle: Long, createBVH: Boolean): Long

  }

  /**
   * Built once, on first access, by asking native code for every node name from 0 to nodeCount -
   * 1. Duplicate names keep the last index, so names "a", "b", "a" map "a" to 2. Later geometry
   * updates do not rebuild it.
   */
  val nodeNameToId: Map<String, Int> by lazy {
    buildMap<String, Int> {
      for (i in 0 until nodeCount) {
        val name = getNodeName(i)
        this[name] = i
      }
    }
  }

  /**
   * Cached from the first read of animationTracks. As with nodes, a repeated track name keeps the
   * id of the last track with that name.
   */
  val animationNameToTrack: Map<String, Int> by lazy {
    animationTracks.associate { it.name to it.id }
  }

  /**
   * Native bounds are computed on the first call only. Later in-place updates such as
   * updateWithTriangleMesh do not change the cached value.
   */
  private val computeCombinedBounds_: Bound3D by lazy { nativeComputeCombinedBounds(handle) }

  /** URIs of the files associated with this mesh file, as reported by the native loader. */
  var associatedFiles: Array<Uri>? = null
    /**
     * Only the two file constructors assign this. Meshes from shapes, raw handles or geometry keep
     * null.
     */
    private set

  /**
   * Reads through state, so touching handle before adopt has run throws Kotlin's uninitialized
   * lateinit exception.
   */
  val handle: Long
    get() = state.handle
  /**
   * Created in adopt and passed to NativeHandleCleaner, so both the cleaner and this object read
   * the handle from one place.
   */
  private lateinit var state: NativeHandleCleaner.NativeState
  /**
   * Kept so destroy can trigger the registered cleanup right away instead of waiting for
   * collection.
   */
  private var cleanupToken: NativeHandleCleaner.Token? = null

  /**
   * Eager materials are recorded before the native box is created and adopted, so materials never
   * calls nativePopulateMaterials for this mesh.
   */
  protected constructor(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: SceneMaterial,
  ) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateBoxWithMaterial(minx, miny, minz, maxx, maxy, maxz, material.handle))
  }

  /**
   * Same order as the box constructor: record the single material, then create the native sphere
   * and adopt it.
   */
  protected constructor(radius: Float, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateSphereWithMaterial(radius, material.handle))
  }

  /**
   * No eager materials are set, so the first read of materials wraps whatever material handles
   * native code reports for this mesh.
   */
  constructor(handle: Long) {
    adopt(handle)
  }

  /**
   * Used by factories that already hold a native handle, such as dome, quad and equirectSurface.
   */
  protected constructor(handle: Long, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(handle)
  }

  /**
   * The two materials keep the given order, which panel relies on for panel-then-glass.
   */
  protected constructor(handle: Long, material0: SceneMaterial, material1: SceneMaterial) {
    setEagerMaterials(arrayOf(material0, material1))
    adopt(handle)
  }

  /**
   * Stores the array as given. The factories copy it before calling, so the mesh does not share
   * the caller's array.
   */
  protected constructor(handle: Long, materials: Array<SceneMaterial>) {
    setEagerMaterials(materials)
    adopt(handle)
  }

  /**
   * Vector3 form of the box constructor; it unpacks the corners into the same native box call.
   */
  protected constructor(min: Vector3, max: Vector3, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(
        nativeCreateBoxWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.handle)
    )
  }

  /**
   * Public entry used by loadLocalFile. A scene override of -1 is the default, and no eager
   * materials are set, so the file's own materials are wrapped lazily.
   */
  constructor(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int = -1,
  ) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (msg, attrs) = "Attempting to load" to mapOf("filename" to filename)
      SpatialLogger.log(SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, msg, attrs)
    }

    // The handle is adopted straight away, so cleanup is registered even if the associated-files
    // query below fails.
    val createdHandle: Long = nativeCreateGlb(filename, defaultShaderOverride, defaultSceneOverride)
    adopt(createdHandle)

    // A null array becomes empty and null entries are dropped. Any exception is logged at WARN and
    // also yields an empty array, so associatedFiles is never null once this constructor finishes.
    associatedFiles =
        try {
          nativeGetAssociatedFiles(createdHandle)?.mapNotNull { uriString ->
            uriString?.let { Uri.parse(it) }
          }?.toTypedArray() ?: emptyArray()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            val (msg, attrs) = "Failed to get associated files" to mapOf("filename" to filename, "error" to e.message)
            SpatialLogger.log(SpatialLogger.Level.WARN, logger.category, logger.scopeName, msg, attrs)
          }
          emptyArray()
        }

    // Logs the parsed URIs as one comma-separated string, after the fallbacks above have run.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (msg, attrs) = "Asset Dependencies" to mapOf("files" to associatedFiles?.joinToString(", "))
      SpatialLogger.log(SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, msg, attrs)
    }
  }

  /**
   * Reached from the loadLocalFile overload that validates the list first. The native loader
   * receives the materials' handles in list order.
   */
  protected constructor(
      filename: String,
      materials: List<SceneMaterial>,
      defaultSceneOverride: Int = -1,
  ) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (msg, attrs) = "Attempting to load" to mapOf("filename" to filename)
      SpatialLogger.log(SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, msg, attrs)
    }

    // The handle is adopted before the eager materials are set, because setEagerMaterials does not
    // need the handle and the associated-files query below reads it through state.
    adopt(nativeCreateGlbWithMaterials(filename, materials.map { it.handle }.toLongArray(), defaultSceneOverride))
    setEagerMaterials(materials.toTypedArray())

    // Same fallback rules as the other file constructor: a null array, null entries or an
    // exception all lead to an array, never null.
    associatedFiles =
        try {
          nativeGetAssociatedFiles(handle)?.mapNotNull { uriString ->
            uriString?.let { Uri.parse(it) }
          }?.toTypedArray() ?: emptyArray()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            val (msg, attrs) = "Failed to get associated files" to mapOf("filename" to filename, "error" to e.message)
            SpatialLogger.log(SpatialLogger.Level.WARN, logger.category, logger.scopeName, msg, attrs)
          }
          emptyArray()
        }

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (msg, attrs) = "Asset Dependencies" to mapOf("files" to associatedFiles?.joinToString(", "))
      SpatialLogger.log(SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, msg, attrs)
    }
  }

  /**
   * Null until materials are set eagerly or resolved from native code, and null again after
   * destroy.
   */
  private var _materials: Array<SceneMaterial>? = null
  /**
   * Once true, the getter stops asking native code. It is set by eager assignment, by the first
   * successful populate and by destroy.
   */
  private var _materialsResolved = false

  /**
   * The cleanup lambda receives only the handle value, so the registration does not keep this
   * SceneMesh reachable. Each constructor calls adopt exactly once.
   */
  private fun adopt(nativeHandle: Long) {
    state = NativeHandleCleaner.NativeState(nativeHandle)
    cleanupToken =
        NativeHandleCleaner.register(this, state, "SceneMesh") { h -> nativeDestroyStatic(h) }
  }

  /**
   * Stores the array without copying and marks it resolved, so native materials are never queried
   * for this instance.
   */
  private fun setEagerMaterials(mats: Array<SceneMaterial>) {
    _materials = mats
    _materialsResolved = true
  }

  /** Lazily populate SceneMaterial wrappers from native array on first access. */
  val materials: Array<SceneMaterial>?
    get() {
      // On the first read with a nonzero handle, each raw handle becomes a SceneMaterial wrapper,
      // so three native handles give an array of three wrappers. With a zero handle the flag stays
      // false and the current value is returned, so a later read tries again.
      synchronized(materialsLock) {
        val h = state.handle
        if (!_materialsResolved && h != 0L) {
          val raw = nativePopulateMaterials(h)
          _materials = Array(raw.size) { i -> SceneMaterial(raw[i]) }
          _materialsResolved = true
        }
        return _materials
      }
    }

  /**
   * Frees the native mesh through the cleaner token, then empties and marks the materials. After
   * that, the getter returns null without calling into native code.
   */
  fun destroy() {
    synchronized(materialsLock) {
      cleanupToken?.cleanNow()
      _materials = null
      _materialsResolved = true
    }
  }

  /**
   * Not cached: every read asks native code again, unlike animationNameToTrack.
   */
  val animationTracks: Array<AnimationTrack>
    get() = nativeGetAnimationTracks(handle)

  /**
   * Read from native code on every access. nodeNameToId captures it only once.
   */
  val nodeCount: Int
    get() = nativeGetNodeCount(handle)

  /**
   * Returns null when there are no materials. An index outside the array throws, because plain get
   * is used here, unlike the name lookup below.
   */
  fun getMaterial(index: Int): SceneMaterial? {
    return materials?.get(index)
  }

  /**
   * Returns whatever index native code reports for that node's mesh element. The index can be
   * passed to getMaterial(Int).
   */
  fun getMaterialIndexForNodeMeshElement(nodeId: Int, meshElementId: Int): Int {
    return nativeGetMaterialIndexForNodeMeshElement(handle, nodeId, meshElementId)
  }

  fun getMaterialIndex(material: String): Int {
    return nativeGetMaterialIndex(handle, material)
  }

  fun getMaterialName(materialIndex: Int): String {
    return nativeGetMaterialName(handle, materialIndex)
  }

  /**
   * Resolves the name to an index through native code. A negative index, or one past the end of
   * the Kotlin array, gives null instead of throwing.
   */
  fun getMaterial(material: String): SceneMaterial? {
    val materialIndex = getMaterialIndex(material)
    if (materialIndex >= 0) {
      return materials?.getOrNull(materialIndex)
    }
    return null
  }

  fun getNodeName(index: Int): String {
    return nativeGetNodeName(handle, index)
  }

  /**
   * Returns -1 for unknown names. The first call builds the whole name map through native calls.
   */
  fun getNodeIndex(name: String): Int = nodeNameToId[name] ?: -1

  /**
   * Local transform of the node relative to its parent, read from native code on each call.
   */
  fun getNodeLocalMatrix(index: Int): Matrix44 {
    return nativeGetNodeLocalMatrix(handle, index)
  }

  /**
   * The global matrix is computed by native code on every call and is not cached.
   */
  fun calculateNodeGlobalMatrix(index: Int): Matrix44 {
    return nativeCalculateNodeGlobalMatrix(handle, index)
  }

  /**
   * Returns the lazily cached bounds, so repeated calls cost one native call in total.
   */
  fun computeCombinedBounds(): Bound3D {
    return computeCombinedBounds_
  }

  /**
   * Updates this mesh in place from the given triangle mesh.
   *
   * @param triMesh The TriangleMesh object to take the triangle data from
   * @param updateBVH Whether to rebuild the BVH
   */
  fun updateWithTriangleMesh(triMesh: TriangleMesh, updateBVH: Boolean = false) {
    // Geometry changes in native code only. The cached bounds, node map and Kotlin material
    // wrappers stay as they were.
    nativeUpdateWithTriangleMesh(handle, triMesh.handle, updateBVH)
  }

  /**
   * Change radial or height parameters in place for mesh that was constructed with
   * cylinder Surface.
   *
   * @param radius New radius for the cylinder
   * @param height New height for the cylinder
   * @param fractionOfCircle New fraction of circle (0.0 to 1.0)
   */
  fun updateCylinderSurface(radius: Float, height: Float, fractionOfCircle: Float) {
    // Forwards the new parameters to native code for this handle. The Kotlin-side caches are not
    // touched.
    nativeUpdateCylinderSurface(handle, radius, height, fractionOfCircle)
  }

  /**
   * Updates vertex and index data of this mesh in place from native buffers.
   * @param positionsPtr The native positions array
   * @param normalsPtr The native normals array
   * @param uvsPtr The native uvs array
   * @param colorsPtr The native colors array
   * @param indicesPtr The native indices array
   * @param vertexCount The number of vertices
   * @param indexCount The number of indices
   * @param updateBVH Whether to rebuild the BVH
   */
  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean = false,
  ) {
    // The pointer values and counts go unchanged to native code together with this mesh's handle.
    nativeUpdateGeometryDirect(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        updateBVH,
    )
  }

  /**
   * Updates vertex and index data of this mesh in place from native buffers.
   * @param positionsPtr The native positions array
   * @param normalsPtr The native normals array
   * @param uvsPtr The native uvs array
   * @param colorsPtr The native colors array
   * @param indicesPtr The native indices array
   * @param vertexCount The number of vertices
   * @param indexCount The number of indices
   * @param materialRanges The layout of the material ranges for each index.
   * @param updateBVH Whether to rebuild the BVH
   */
  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean = false,
  ) {
    // Same as the overload above, plus the material layout, so native code can reassign materials
    // to index ranges during the update.
    nativeUpdateGeometryDirectWithMaterialRanges(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges,
        updateBVH,
    )
  }

  /** Set pointers that native code may write geometry directly into. */
  fun setGeometryWriter(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
  ) {
    // Unlike updateGeometryDirect, this takes no BVH flag. It only passes the pointers, counts and
    // ranges to native code.
    nativeSetGeometryWriter(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges,
    )
  }

  /**
   * Called only from the public file constructor. The returned handle goes straight to adopt.
   */
  private external fun nativeCreateGlb(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
  ): Long

  /**
   * Receives the handles of the materials that replace the file's own, in list order.
   */
  private external fun nativeCreateGlbWithMaterials(
      filename: String,
      materials: LongArray,
      defaultSceneOverride: Int,
  ): Long

  private external fun nativeCreateSphereWithMaterial(radius: Float, material: Long): Long

  private external fun nativeCreateBoxWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: Long,
  ): Long

  private external fun nativeGetMaterialCount(mesh: Long): Int

  /**
   * Returns the raw material handles that the materials getter wraps, one SceneMaterial per entry.
   */
  private external fun nativePopulateMaterials(mesh: Long): LongArray

  private external fun nativeGetMaterialIndexForNodeMeshElement(
      mesh: Long,
      nodeId: Int,
      meshElementId: Int,
  ): Int

  /**
   * Its result is checked for a negative value by getMaterial(String).
   */
  private external fun nativeGetMaterialIndex(mesh: Long, material: String): Int

  private external fun nativeGetMaterialName(mesh: Long, materialIndex: Int): String

  private external fun nativeGetNodeCount(mesh: Long): Int

  private external fun nativeGetNodeName(mesh: Long, index: Int): String

  private external fun nativeGetNodeLocalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeCalculateNodeGlobalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeComputeCombinedBounds(mesh: Long): Bound3D

  private external fun nativeGetAnimationTracks(mesh: Long): Array<AnimationTrack>

  /**
   * Both the array and its entries may be null. The file constructors turn null into an empty
   * array and drop null entries.
   */
  private external fun nativeGetAssociatedFiles(handle: Long): Array<String?>?

  private external fun nativeUpdateCylinderSurface(
      mesh: Long,
      radius: Float,
      height: Float,
      fractionOfCircle: Float,
  )

  /**
   * Used by updateWithTriangleMesh with both objects' handles.
   */
  private external fun nativeUpdateWithTriangleMesh(mesh: Long, triMesh: Long, updateBVH: Boolean)

  private external fun nativeUpdateGeometryDirect(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean,
  )

  /**
   * Same arguments as nativeUpdateGeometryDirect, plus the material ranges array.
   */
  private external fun nativeUpdateGeometryDirectWithMaterialRanges(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean,
  )

  /**
   * Receives the same layout as the ranged update but has no BVH flag.
   */
  private external fun nativeSetGeometryWriter(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
  )
}
