/*
 * Wraps a native scene object identified by a Long handle and forwards transform, visibility,
 * animation and mesh changes to native calls. The handle is created either by the mesh-taking
 * constructor or by the first setSceneMesh call. Until then it stays 0, and the handle-guarded
 * paths return early. Pointer and button input arrive through onPointerEvent and onInput and go
 * out to every registered InputListener; pointer events are then mapped to hover and click
 * callbacks. Node transforms are packed into flat float arrays whose per-node width follows a
 * component bitmask, and destroy releases the native object and clears the mesh and material
 * cache.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
open class SceneObject {
  /**
   * 0 means no native object exists yet or it has been destroyed; fireInteractivityEvent,
   * destroyInternal and the materials getter check for it.
   */
  var handle: Long = 0
    private set

  /**
   * When null, native calls receive 0 as the entity id.
   */
  val entity: Entity?
  var mesh: SceneMesh? = null

  protected var scene: Scene

  // Lazily populated materials cache
  private var _materials: MutableList<SceneMaterial>? = null
  /**
   * Set once materials have been read for the current mesh; setSceneMesh and destroy clear it so
   * the next read goes back to native.
   */
  private var _materialsPopulated: Boolean = false

  // Accessing actual materials converts the native handles to Kotlin SceneMaterial objects.
  val materials: List<SceneMaterial>?
    get() {
      // Only fetches with a live handle and a mesh; otherwise returns whatever the cache holds,
      // which is null before the first successful fetch. An empty native array still marks the
      // cache populated and yields an empty list.
      if (!_materialsPopulated && handle != 0L && mesh != null) {
        val materialHandles = nativePopulateMaterialsLazy(scene.handle, handle)
        val count = materialHandles.size
        _materials = ArrayList(count)
        for (i in 0 until count) {
          _materials!!.add(SceneMaterial(materialHandles[i]))
        }
        _materialsPopulated = true
      }
      return _materials
    }

  /**
   * Keyed by the id returned from addInputListener; every dispatch method iterates all entries.
   */
  protected var inputListeners: HashMap<Long, InputListener> = HashMap()
  /**
   * Next id to hand out; it only increases, so removed ids are never reused.
   */
  protected var listenerID: Long = 0

  /**
   * Creates no native object; handle stays 0 until setSceneMesh supplies a mesh.
   */
  constructor(scene: Scene, entity: Entity? = null) {
    this.scene = scene
    this.entity = entity
  }

  constructor(scene: Scene, mesh: SceneMesh, name: String, entity: Entity? = null) {
    this.scene = scene
    this.mesh = mesh
    this.entity = entity
    // Registers with the scene only after the native handle exists.
    handle = nativeCreate(this.scene.handle, mesh.handle, entity?.id ?: 0, name)
    _materials = null
    _materialsPopulated = false
    this.scene.addObject(this)
  }

  fun fireInteractivityEvent(eventKey: String) {
    // Silently ignores the event when either this object or its scene has no native handle.
    if (handle == 0L || this.scene.handle == 0L) {
      return
    }
    nativeFireInteractivityEvent(this.scene.handle, handle, entity?.id ?: 0, eventKey)
  }

  open fun setSceneMesh(mesh: SceneMesh, name: String) {
    this.mesh = mesh
    // The first mesh creates the native object; later meshes are swapped onto the existing handle.
    // Either way the material cache is dropped, so the next materials read fetches the new mesh's
    // materials.
    if (handle == 0L) {
      handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0, name)
    } else {
      nativeSetMesh(scene.handle, handle, mesh.handle)
    }
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  open fun stopInput(sourceOfInput: Entity, downTime: Long) {
    inputListeners.forEach { (_, value) -> value.stopInput(this, sourceOfInput, downTime) }
  }

  open fun resolveInput() {}

  open fun onPointerEvent(
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int = SemanticType.Unknown.id,
  ) {
    // Listeners see every raw event first, whatever its type; the derived callbacks below then run
    // and notify the same listeners a second time.
    inputListeners.forEach { (_, value) ->
      value.onPointerEvent(this, hitInfo, type, sourceOfInput, scrollInfo, semanticType)
    }

    // Hover and unhover fire for Select or Grab semantics, while click down and click fire only
    // for Select. For example, a Select type with Grab semantic reaches listeners but triggers no
    // onClickDown.
    if (type == PointerEventType.Hover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStart(sourceOfInput)
      }
    } else if (type == PointerEventType.Unhover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStop(sourceOfInput)
      }
    } else if (type == PointerEventType.Select.id && semanticType == SemanticType.Select.id) {
      onClickDown(hitInfo, sourceOfInput)
    } else if (
        type == PointerEventType.Unselect.id && semanticType == SemanticType.Select.id
    ) {
      onClick(hitInfo, sourceOfInput)
    }
  }

  open fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // map runs every listener before any result is checked, so one listener returning true does
    // not stop the rest from seeing the input. The result is true if at least one returned true,
    // and false with no listeners.
    return inputListeners.values
        .map { it.onInput(this, hitInfo, sourceOfInput, changed, buttonState, downTime) }
        .any { it }
  }

  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    inputListeners.forEach { (_, value) -> value.onClickDown(this, hitInfo, sourceOfInput) }
  }

  open fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    inputListeners.forEach { (_, value) -> value.onClick(this, hitInfo, sourceOfInput) }
  }

  open fun onHoverStart(sourceOfInput: Entity) {
    inputListeners.forEach { (_, value) -> value.onHoverStart(this, sourceOfInput) }
  }

  open fun onHoverStop(sourceOfInput: Entity) {
    inputListeners.forEach { (_, value) -> value.onHoverStop(this, sourceOfInput) }
  }

  fun setPosition(x: Float, y: Float, z: Float) {
    nativeSetPosition(handle, x, y, z)
  }

  fun setPosition(position: Vector3) {
    nativeSetPosition(handle, position.x, position.y, position.z)
  }

  /**
   * Takes degrees and converts each angle to radians before the native call.
   */
  fun setRotation(pitch: Float, yaw: Float, roll: Float) {
    nativeSetRotation(
        handle,
        MathUtils.Deg2Rad(pitch),
        MathUtils.Deg2Rad(yaw),
        MathUtils.Deg2Rad(roll),
    )
  }

  fun setRotationQuat(x: Float, y: Float, z: Float, w: Float) {
    nativeSetRotationQuat(handle, x, y, z, w)
  }

  fun setRotationQuat(quat: Quaternion) {
    nativeSetRotationQuat(handle, quat.x, quat.y, quat.z, quat.w)
  }

  open fun setScale(scale: Vector3) {
    nativeSetScale(handle, scale.x, scale.y, scale.z)
  }

  internal fun setFootprintScale(x: Float, y: Float, z: Float) {
    nativeSetFootprintScale(handle, x, y, z)
  }

  fun updateAnimationTrackToTime(track: Int, timeInSeconds: Float) {
    nativeUpdateAnimationTrackToTime(handle, track, timeInSeconds)
  }

  /**
   * Passes the quaternion as separate arguments in x, y, z, w order.
   */
  fun setLocalNodePose(node: Int, pose: Pose) {
    nativeSetLocalNodeTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w,
    )
  }

  fun setLocalNodePoses(nodePoses: Map<Int, Pose>) {
    // Packs seven floats per entry: translation x, y, z, then quaternion w, x, y, z, in the map's
    // iteration order. The nodes array follows that same order, so index i pairs a node with its
    // transform; two entries give 14 floats. An empty map returns before any native call.
    nodePoses.size.let { size ->
      if (size == 0) return
      val nodes = IntArray(size)
      val transforms = FloatArray(size * 7)
      nodePoses.entries.forEachIndexed { i, (node, pose) ->
        nodes[i] = node
        val offset = i * 7
        transforms[offset + 0] = pose.t.x
        transforms[offset + 1] = pose.t.y
        transforms[offset + 2] = pose.t.z
        transforms[offset + 3] = pose.q.w
        transforms[offset + 4] = pose.q.x
        transforms[offset + 5] = pose.q.y
        transforms[offset + 6] = pose.q.z
      }
      nativeSetLocalNodeTransformBatch(handle, nodes, transforms, TRANSFORM_TRANSLATION_ROTATION)
    }
  }

  /**
   * Treats list index as node index, starting at node 0.
   */
  fun setLocalNodePoses(poses: List<Pose>) {
    if (poses.isEmpty()) return
    setLocalNodePosesRange(0, poses.size, poses)
  }

  /**
   * Sends poses for nodes fromNode until fromNode + count, packed seven floats per pose in the
   * same w-first quaternion layout as the map overload. For fromNode 2 and count 3, the native
   * range is 2 to 5 with 21 floats.
   */
  fun setLocalNodePosesRange(fromNode: Int, count: Int, poses: List<Pose>) {
    if (poses.isEmpty() || count <= 0) return
    val n = minOf(count, poses.size)
    val transforms = FloatArray(n * 7)
    for (i in 0 until n) {
      val offset = i * 7
      val pose = poses[i]
      transforms[offset + 0] = pose.t.x
      transforms[offset + 1] = pose.t.y
      transforms[offset + 2] = pose.t.z
      transforms[offset + 3] = pose.q.w
      transforms[offset + 4] = pose.q.x
      transforms[offset + 5] = pose.q.y
      transforms[offset + 6] = pose.q.z
    }
    nativeSetLocalNodeTransformRange(
        handle,
        fromNode,
        fromNode + n,
        transforms,
        TRANSFORM_TRANSLATION_ROTATION,
    )
  }

  fun setLocalNodeTransformsBatch(
      nodes: IntArray,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION,
  ) {
    // Array length must equal node count times the per-node width, so a mismatched mask fails here
    // rather than in native code. For example, 4 nodes with TRANSFORM_ALL need 40 floats.
    require(components != 0) { "At least one component flag must be set" }
    val floatsPerNode = countFloatsPerNode(components)
    require(transforms.size == nodes.size * floatsPerNode) {
      "transforms array size mismatch: expected ${nodes.size * floatsPerNode} floats " +
          "($floatsPerNode per node for ${nodes.size} nodes), got ${transforms.size}"
    }
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, components)
  }

  // Contiguous from fromNode..toNode-1.
  fun setLocalNodeTransformsRange(
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION,
  ) {
    // The range is half-open, so fromNode 3 and toNode 6 with translation only expect 3 × 3 = 9
    // floats. A toNode below fromNode gives a negative size that no array can match.
    require(components != 0) { "At least one component flag must be set" }
    val floatsPerNode = countFloatsPerNode(components)
    val expectedSize = (toNode - fromNode) * floatsPerNode
    require(transforms.size == expectedSize) {
      "transforms array size mismatch: expected $expectedSize floats " +
          "($floatsPerNode per node for range [$fromNode, $toNode)), got ${transforms.size}"
    }
    nativeSetLocalNodeTransformRange(handle, fromNode, toNode, transforms, components)
  }

  /**
   * Width per node from the mask is translation 3, rotation 4 and scale 3, so
   * TRANSFORM_TRANSLATION_ROTATION (3) gives 7 and TRANSFORM_ALL (7) gives 10.
   */
  private fun countFloatsPerNode(components: Int): Int {
    var count = 0
    if ((components and TRANSFORM_TRANSLATION) != 0) count += 3
    if ((components and TRANSFORM_ROTATION) != 0) count += 4
    if ((components and TRANSFORM_SCALE) != 0) count += 3
    return count
  }

  @DoNotStripNative
  companion object {
    // Bitmask: set components to transform
    const val TRANSFORM_TRANSLATION = 1
    const val TRANSFORM_ROTATION = 2
    const val TRANSFORM_SCALE = 4
    const val TRANSFORM_TRANSLATION_ROTATION = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION
    const val TRANSFORM_ALL = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION or TRANSFORM_SCALE
    /**
     * Carries no data of its own, so countFloatsPerNode ignores it and it adds nothing to the
     * expected array length.
     */
    const val TRANSFORM_RESET_UNSPECIFIED = 8 // Reset the other components

    /**
     * Covers every node of every object in array order. The expected length sums each mesh's
     * nodeCount, with meshless objects counting 0. Objects with 3 and 5 nodes under
     * TRANSFORM_TRANSLATION_ROTATION need (3 + 5) × 7 = 56 floats.
     */
    fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION,
    ) {
      val numObjects = sceneObjects.size
      // An empty array returns before the mask is checked, so components 0 passes silently in that
      // case.
      if (numObjects == 0) return
      require(components != 0) { "At least one component flag must be set" }
      val floatsPerNode = countFloatsPerNode(components)

      var totalNodeCount = 0
      for (obj in sceneObjects) {
        totalNodeCount += obj.mesh?.nodeCount ?: 0
      }

      require(transforms.size == totalNodeCount * floatsPerNode) {
        "transforms array size mismatch: expected ${totalNodeCount * floatsPerNode} floats " +
            "($floatsPerNode per node for $totalNodeCount total nodes across " +
            "${sceneObjects.size} objects), got ${transforms.size}"
      }

      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }
      nativeSetLocalNodeTransformsBatchMultiObject(handles, transforms, components)
    }

    /**
     * Applies the same node list to every object, so the array holds numObjects × nodes × width
     * floats; 2 objects, 3 nodes and translation only give 18.
     */
    fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION,
    ) {
      val numObjects = sceneObjects.size
      // Returns with no native call when there are no objects or no nodes, before the mask is
      // checked.
      if (numObjects == 0 || nodes.isEmpty()) return
      require(components != 0) { "At least one component flag must be set" }
      val floatsPerNode = countFloatsPerNode(components)
      require(transforms.size == numObjects * nodes.size * floatsPerNode) {
        "transforms array size mismatch: expected ${numObjects * nodes.size * floatsPerNode} floats " +
            "($floatsPerNode per node × ${nodes.size} nodes × $numObjects objects), got ${transforms.size}"
      }
      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }
      nativeSetLocalNodeTransformsBatchMultiObjectSparse(handles, nodes, transforms, components)
    }

    /**
     * Kept separate from the instance helper because companion code cannot call an instance method
     * without an object.
     */
    private fun countFloatsPerNode(components: Int): Int {
      var count = 0
      if ((components and TRANSFORM_TRANSLATION) != 0) count += 3
      if ((components and TRANSFORM_ROTATION) != 0) count += 4
      if ((components and TRANSFORM_SCALE) != 0) count += 3
      return count
    }

    private external fun nativeSetLocalNodeTransformsBatchMultiObject(
        sceneObjects: LongArray,
        transforms: FloatArray,
        components: Int,
    )

    private external fun nativeSetLocalNodeTransformsBatchMultiObjectSparse(
        sceneObjects: LongArray,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int,
    )
  }

  /**
   * Passes the quaternion as separate arguments in x, y, z, w order, like setLocalNodePose.
   */
  fun updateNodeLocalPoseToObjectPose(node: Int, pose: Pose) {
    nativeUpdateNodeLocalTransformToObjectTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w,
    )
  }

  /**
   * Marks the object dirty even when there is no mesh and the modifier never runs.
   */
  fun updateSceneMesh(meshModifier: (SceneMesh) -> Unit) {
    mesh?.let { meshModifier(it) }
    nativeSceneObjectMarkDirty(scene.handle, handle)
  }

  open fun destroyInternal() {
    // Returns early once destroyed, so repeated calls release the native object at most once.
    if (handle == 0L) {
      return
    }
    nativeDestroy(scene.handle, handle)
    handle = 0
  }

  fun destroy() {
    // Objects the scene tracks are torn down through the scene; others release their own handle
    // directly. The mesh and material cache are cleared in both cases.
    if (this.scene.hasObject(this)) {
      this.scene.destroyObject(this)
    } else {
      destroyInternal()
    }
    mesh = null

    _materials = null
    _materialsPopulated = false
  }

  /**
   * Ids start at 0 and increase by one per call; keep the returned id to remove the listener
   * later.
   */
  fun addInputListener(listener: InputListener): Long {
    val id = listenerID
    listenerID++
    inputListeners[id] = listener
    return id
  }

  fun removeInputListener(id: Long) {
    // An unknown id is ignored, since HashMap.remove just returns null for it.
    inputListeners.remove(id)
  }

  fun setIsVisible(isVisible: Boolean) {
    nativeSetVisible(handle, isVisible)
  }

  fun shouldFrustumCull(cull: Boolean) {
    nativeShouldFrustumCull(handle, cull)
  }

  protected fun finalize() {
    // Defers destroy to MainThreadCleanup rather than calling it directly from the finalizer.
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  private external fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long

  private external fun nativeSetMesh(scene: Long, handle: Long, mesh: Long)

  private external fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray

  private external fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray

  private external fun nativeSetVisible(sceneObject: Long, isVisible: Boolean)

  private external fun nativeShouldFrustumCull(sceneObject: Long, cull: Boolean)

  private external fun nativeDestroy(scene: Long, sceneObject: Long)

  private external fun nativeFireInteractivityEvent(
      scene: Long,
      sceneObject: Long,
      entId: Long,
      eventKey: String,
  )

  private external fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotation(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotationQuat(
      sceneObject: Long,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSceneObjectMarkDirty(scene: Long, sceneObject: Long)

  private external fun nativeSetFootprintScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeUpdateAnimationTrackToTime(
      sceneObject: Long,
      track: Int,
      time: Float,
  )

  private external fun nativeSetLocalNodeTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )

  private external fun nativeSetLocalNodeTransformBatch(
      sceneObject: Long,
      nodes: IntArray,
      transforms: FloatArray,
      components: Int,
  )

  // Contiguous node-range variant of nativeSetLocalNodeTransformBatch.
  private external fun nativeSetLocalNodeTransformRange(
      sceneObject: Long,
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int,
  )

  private external fun nativeUpdateNodeLocalTransformToObjectTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )
}
