/*
 * Stand-in for the scene state of the native engine (libMetaSpatialSDK), shared by the scene
 * shadows. Every created engine object gets a unique non-zero handle from one counter, layers get
 * ids from their own. It keeps what later calls read back: the viewer pose (which the start and
 * tests set, as the headset's tracking would), the session start pose, the view origin,
 * passthrough, each mesh's materials and bounds, each scene object's mesh and transform, and the
 * layers. Destroying an unknown handle does nothing. Nothing is drawn.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3

object SceneEngine {
  class SceneObjectState(var mesh: Long, val entityId: Long, val name: String) {
    var position = Vector3(0f, 0f, 0f)
    var rotation = Quaternion()
    var scale = Vector3(1f, 1f, 1f)
    var visible = true
  }

  class LayerState(val shape: PanelShapeType, val swapchain: Long, val sceneObject: Long) {
    var scale = Vector3(1f, 1f, 1f)
    var zIndex = 0
  }

  private var nextHandle = 1L
  private var nextLayerId = 1

  /** Standing at eye height (1.6 m), looking down -z. */
  var viewerPose = Pose(Vector3(0f, 1.6f, 0f))
  var sessionStartPose = Pose()
  /** x, y, z and the yaw in degrees last set. */
  var viewOrigin = floatArrayOf(0f, 0f, 0f, 0f)
  var passthrough = false

  val meshMaterials = HashMap<Long, LongArray>()
  val meshBounds = HashMap<Long, Bound3D>()
  val sceneObjects = HashMap<Long, SceneObjectState>()
  val layers = HashMap<Int, LayerState>()

  fun newHandle(): Long = nextHandle++

  fun newLayer(shape: PanelShapeType, swapchain: Long, sceneObject: Long): Int {
    val id = nextLayerId++
    layers[id] = LayerState(shape, swapchain, sceneObject)
    return id
  }

  /** A new mesh with its materials and, where its shape gives them, its bounds. */
  fun newMesh(materials: LongArray, min: Vector3? = null, max: Vector3? = null): Long {
    val handle = newHandle()
    meshMaterials[handle] = materials
    if (min != null && max != null) meshBounds[handle] = Bound3D(min, max)
    return handle
  }

  fun reset() {
    viewerPose = Pose(Vector3(0f, 1.6f, 0f))
    sessionStartPose = Pose()
    viewOrigin = floatArrayOf(0f, 0f, 0f, 0f)
    passthrough = false
    meshMaterials.clear()
    meshBounds.clear()
    sceneObjects.clear()
    layers.clear()
  }
}
