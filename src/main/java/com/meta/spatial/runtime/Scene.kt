/*
 * Wraps a native engine instance, reached through spatialInterface.appPtr_, in a Kotlin API: most
 * methods unpack vectors, poses, colors and enums into primitives and forward them to a private
 * external function. Alongside that forwarding the class keeps Kotlin-side state: a handle-keyed
 * registry of SceneObjects that input is routed through, per-source focus and click-time maps, the
 * last view origin, the last accepted display rate and the environment depth mode. Body tracking
 * allocates two direct ByteBuffers on first use, lets native code fill them, and parses them into
 * lists the caller owns. Input routing expects onInput or onNoIntersectionInput for each source
 * and event, followed by resolveInput to flush every object touched since the previous flush.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import android.os.SystemClock
import com.meta.spatial.core.Bound2D
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Lut
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Scene holds no pointer of its own; every call reads spatialInterface.appPtr_ at call time,
 * so it always uses whatever native app pointer the interface currently holds.
 */
@DoNotStripNative
/** The core engine class for creating and managing the 3D scene graph. */
class Scene(val spatialInterface: SpatialInterface) {

  /**
   * The same raw pointer that every native call below receives as its first argument, read fresh
   * on each access.
   */
  val handle: Long
    get() = spatialInterface.appPtr_

  /**
   * Joint count the body tracking buffers were sized for when they were allocated. Zero means they
   * were never allocated or were released, and the next updateBodyTrackingBuffersAtTime call then
   * allocates them.
   */
  private var cachedBodyJointCount = 0

  /**
   * The format of a single joint buffer entry:
   * - struct joint_buffer_entry {
   * 0..11:   position (3x float) [12 bytes]
   * 12..27:  rotation (4x float) [16 bytes]
   * 28..31:  tracking_status (1x uint32) [4 bytes]
   * } [32 bytes total]
   */
  private var jointsBuffer: ByteBuffer? = null

  /**
   * The format of one skeleton buffer entry:
   * - struct skeleton_buffer_entry {
   * 0..3:    joint_index (1x int32)
   * 4..7:    parent_joint_index (1x int32)
   * 8..19:   parent position (3x float) [12 bytes]
   * 20..35:  parent rotation (4x float) [16 bytes]
   * } [36 bytes total]
   */
  private var skeletonBuffer: ByteBuffer? = null

  /**
   * Native skeleton-changed count seen at the last skeleton parse. Updates reparse the skeleton
   * buffer only when the native count differs from it, and each allocation resets it to -1 to
   * force a fresh comparison.
   */
  private var lastSkeletonChangedCount = -1

  @SpatialSDKExperimentalAPI
  fun setBodyTrackingJointSet(jointSet: JointSet) {
    // Sends the joint set's index value to native body tracking, not the enum itself.
    nativeSetBodyTrackingJointSet(spatialInterface.appPtr_, jointSet.index)
  }

  @SpatialSDKExperimentalAPI
  fun setBodyTrackingFidelity(fidelity: BodyTrackingFidelity) {
    nativeSetBodyTrackingFidelity(spatialInterface.appPtr_, fidelity.index)
  }

  /**
   * Asks native code on every read, unlike cachedBodyJointCount, which keeps the count captured
   * when the buffers were allocated.
   */
  @SpatialSDKExperimentalAPI val bodyJointCount: Int
    get() = nativeGetBodyJointCount(spatialInterface.appPtr_)

  /**
   * Sizes both body tracking buffers from the native joint count, caches that count and returns
   * it, or logs and returns 0 on failure so the caller can bail out.
   */
  private fun allocateBodyTrackingBuffers(): Int {
    val numJoints = nativeGetBodyJointCount(spatialInterface.appPtr_)
    // Zero joints is treated as failure before any state changes, so the cache and the buffers
    // stay as they were.
    if (numJoints == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Body tracking not available or body joint count is zero",
            emptyMap())
      }
      return 0
    }

    cachedBodyJointCount = numJoints
    // Forces the next update to reparse the skeleton, because the freshly allocated buffer has not
    // been parsed yet.
    lastSkeletonChangedCount = -1

    // A buffer is allocated only when none exists, so an existing buffer keeps its earlier size.
    // For 70 joints a new joints buffer takes 70 * 32 = 2240 bytes, one 32-byte entry per joint.
    if (jointsBuffer == null) {
      val bufferSize = numJoints * 32
      // The buffer is direct and in native byte order, so native code can write into it and
      // getFloat and getInt read back the same values it wrote.
      jointsBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
      jointsBuffer?.position(0)
      jointsBuffer?.limit(bufferSize)
    }

    if (skeletonBuffer == null) {
      // One 36-byte skeleton entry per joint; for 70 joints that is 70 * 36 = 2520 bytes.
      val bufferSize = numJoints * 36
      skeletonBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
      skeletonBuffer?.position(0)
      skeletonBuffer?.limit(bufferSize)
    }

    // Both buffers must exist before the count is returned; any other outcome reports 0.
    if (jointsBuffer != null && skeletonBuffer != null) {
      return numJoints
    } else {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to allocate body tracking buffers",
            emptyMap())
      }
      return 0
    }
  }

  @SpatialSDKExperimentalAPI
  fun releaseBodyTrackingBuffers() {
    // clear() resets only position and limit. Nulling the fields drops both buffers, and the
    // zeroed count makes the next update reallocate them from the current native joint count.
    jointsBuffer?.clear()
    jointsBuffer = null
    skeletonBuffer?.clear()
    skeletonBuffer = null
    cachedBodyJointCount = 0
  }

  /**
   * Fills jointPoses and skeletonJoints in place with the native body state at time, which
   * defaults to 0, and returns false on allocation or native failure. Both lists are resized to
   * exactly the cached joint count before the native call, so a failed native update still leaves
   * them at that size with their old or placeholder contents. Joint poses are rewritten on every
   * successful call; skeleton entries only when the native skeleton-changed count has moved.
   */
  fun updateBodyTrackingBuffersAtTime(
      jointPoses: MutableList<ControllerPose>,
      skeletonJoints: MutableList<SkeletonJoint>,
      time: Long = 0,
  ): Boolean {
    // Lazy allocation on the first call, or after releaseBodyTrackingBuffers has zeroed the count.
    if (jointsBuffer == null || cachedBodyJointCount == 0) {
      val allocated = allocateBodyTrackingBuffers()
      if (allocated == 0) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              logger.category,
              logger.scopeName,
              "updateBodyTrackingBuffers: failed to allocate body tracking buffers",
              emptyMap())
        }
        return false
      }
    }

    // Local copies let the compiler smart-cast the mutable properties to non-null for the reads
    // below.
    val jointsBufferT = jointsBuffer
    val skeletonBufferT = skeletonBuffer

    if (jointsBufferT == null || skeletonBufferT == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: internal error - buffers are null",
            emptyMap())
      }
      return false
    }

    val numJoints = cachedBodyJointCount
    if (numJoints == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: body tracking not initialized",
            emptyMap())
      }
      return false
    }

    // Makes the list exactly numJoints long so index assignment below cannot go out of range. With
    // numJoints 5, a 3-element list gains 2 placeholders holding an identity Pose() and status 0,
    // and a 7-element list loses its last 2 through subList(5, 7).clear().
    if (jointPoses.size < numJoints) {
      // ensureCapacity exists only on ArrayList; other MutableList types simply grow through
      // addAll.
      if (jointPoses is java.util.ArrayList) {
        jointPoses.ensureCapacity(numJoints)
      }
      val missing = numJoints - jointPoses.size
      val list = List(missing) { ControllerPose(Pose(), 0) }
      jointPoses.addAll(list)
    } else if (jointPoses.size > numJoints) {
      jointPoses.subList(numJoints, jointPoses.size).clear()
    }

    // Same pad-or-truncate rule as for jointPoses, with placeholder SkeletonJoint(0, 0, Pose())
    // entries.
    if (skeletonJoints.size < numJoints) {
      if (skeletonJoints is java.util.ArrayList) {
        skeletonJoints.ensureCapacity(numJoints)
      }
      val missing = numJoints - skeletonJoints.size
      val list = List(missing) { SkeletonJoint(0, 0, Pose()) }
      skeletonJoints.addAll(list)
    } else if (skeletonJoints.size > numJoints) {
      skeletonJoints.subList(numJoints, skeletonJoints.size).clear()
    }

    // Native code writes both buffers in the layouts documented on the fields. When it fails, the
    // lists keep their resized contents from the step above.
    val success =
        nativeUpdateBodyTrackingBuffersAtTime(
            spatialInterface.appPtr_, jointsBufferT, skeletonBufferT, time)
    if (!success) {
      return false
    }

    // Update joint poses and tracking status
    jointsBufferT.position(0)
    // The buffer is rewound to 0 first because relative getFloat and getInt advance the position.
    // Each iteration consumes 3 floats, 4 floats and 1 int, which is 32 bytes, so joint i is read
    // from byte offset i * 32.
    for (i in 0 until numJoints) {
      val t = Vector3(jointsBufferT.getFloat(), jointsBufferT.getFloat(), jointsBufferT.getFloat())
      val q =
          Quaternion(
              jointsBufferT.getFloat(),
              jointsBufferT.getFloat(),
              jointsBufferT.getFloat(),
              jointsBufferT.getFloat(),
          )
      // The tracking_status word becomes the ControllerPose flags unchanged.
      val flags = jointsBufferT.getInt()
      // Each element is replaced with a new ControllerPose, so references the caller kept from a
      // previous call do not see the new values.
      jointPoses[i] = ControllerPose(Pose(t, q), flags)
    }

    // Skeleton data is reparsed only when the native count changed since the last parse, so a call
    // that skips this keeps the previous skeletonJoints contents.
    if (lastSkeletonChangedCount != getSkeletonChangedCount()) {
      lastSkeletonChangedCount = getSkeletonChangedCount()
      // Rewound separately; each entry consumes 2 ints and 7 floats, which is 36 bytes, so entry i
      // starts at byte i * 36.
      skeletonBufferT.position(0)

      for (i in 0 until numJoints) {
        val jointIndex = skeletonBufferT.getInt()
        val parentJointIndex = skeletonBufferT.getInt()
        val t =
            Vector3(
                skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(),
            )
        val q =
            Quaternion(
                skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(),
                skeletonBufferT.getFloat(),
            )
        skeletonJoints[i] = SkeletonJoint(jointIndex, parentJointIndex, Pose(t, q))
      }
    }

    return true
  }

  /**
   * Queried from native code on every call; the body tracking update compares it against
   * lastSkeletonChangedCount.
   */
  fun getSkeletonChangedCount(): Int {
    return nativeGetSkeletonChangedCount(spatialInterface.appPtr_)
  }

  /**
   * Layer ids used by this and the following layer setters are the ints returned by the
   * create*Layer methods.
   */
  fun setLayerFilters(id: Int, filters: Int) {
    nativeSetLayerFilters(spatialInterface.appPtr_, id, filters)
  }

  fun setSecureLayers(secureLayers: Boolean) {
    nativeSetSecureLayers(spatialInterface.appPtr_, secureLayers)
  }

  fun setSkipRender(skipRender: Boolean) {
    nativeSetSkipRender(spatialInterface.appPtr_, skipRender)
  }

  /**
   * Forwards the vector's components; the overload below takes the same three values as separate
   * floats.
   */
  fun setGlobalTransformScale(scale: Vector3) {
    nativeSetGlobalTransformScale(spatialInterface.appPtr_, scale.x, scale.y, scale.z)
  }

  @SuppressWarnings("unused")
  fun setGlobalTransformScale(scaleX: Float, scaleY: Float, scaleZ: Float) {
    nativeSetGlobalTransformScale(spatialInterface.appPtr_, scaleX, scaleY, scaleZ)
  }

  fun setLayerSecure(id: Int, secureLayer: Boolean) {
    nativeSetLayerSecure(spatialInterface.appPtr_, id, secureLayer)
  }

  fun removeLayer(id: Int) {
    nativeRemoveLayer(spatialInterface.appPtr_, id)
  }

  /**
   * Per-axis layer scale, forwarded unchanged.
   */
  fun setLayerScale(id: Int, x: Float, y: Float, z: Float) {
    nativeSetLayerScale(spatialInterface.appPtr_, id, x, y, z)
  }

  /**
   * Per-channel RGBA scale and bias for a layer, forwarded unchanged in scale-then-bias order.
   */
  fun setLayerColorScaleBias(
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float
  ) {
    nativeSetLayerColorScaleBias(
        spatialInterface.appPtr_,
        id,
        scaleR,
        scaleG,
        scaleB,
        scaleA,
        biasR,
        biasG,
        biasB,
        biasA
    )
  }

  /**
   * Blend factors are plain ints forwarded unchanged, with separate source and destination factors
   * for color and alpha.
   */
  fun setLayerAlphaBlend(
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int
  ) {
    nativeSetLayerAlphaBlend(
        spatialInterface.appPtr_,
        id,
        srcFactorColor,
        dstFactorColor,
        srcFactorAlpha,
        dstFactorAlpha
    )
  }

  /**
   * Forwards the layer's z index unchanged.
   */
  fun setLayerZIndex(id: Int, zIndex: Int) {
    nativeSetLayerZIndex(spatialInterface.appPtr_, id, zIndex)
  }
  /**
   * Overrides the default UV mapping of a layer to custom bounds. This can be used to define a
   * different region of the texture to be displayed on a layer.
   *
   * The right eye bounds default to the left eye bounds.
   *
   * For the left eye or the entire texture in mono mode:
   *
   * [param id - The unique ID of the layer to modify.]
   * [param minLeftU - The minimum U (horizontal) coordinate for the clip.]
   * [param minLeftV - The minimum V (vertical) coordinate for the clip.]
   * [param maxLeftU - The maximum U (horizontal) coordinate for the clip.]
   * [param maxLeftV - The maximum V (vertical) coordinate for the clip.]
   *
   * For the right eye in stereo mode:
   *
   * [param minRightU - The minimum U (horizontal) coordinate for the clip on the right eye's texture.]
   * [param minRightV - The minimum V (vertical) coordinate for the clip on the right eye's texture.]
   * [param maxRightU - The maximum U (horizontal) coordinate for the clip on the right eye's texture.]
   * [param maxRightV - The maximum V (vertical) coordinate for the clip on the right eye's texture.]
   */
  fun setLayerClip(
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float = minLeftU,
      minRightV: Float = minLeftV,
      maxRightU: Float = maxLeftU,
      maxRightV: Float = maxLeftV,
  ) {
    // Because the right-eye parameters default to the left-eye values, a call such as
    // setLayerClip(id, 0f, 0f, 0.5f, 1f) sends the same U range 0 to 0.5 and V range 0 to 1 for
    // both eyes.
    nativeSetLayerClip(
        spatialInterface.appPtr_,
        id,
        minLeftU,
        minLeftV,
        maxLeftU,
        maxLeftV,
        minRightU,
        minRightV,
        maxRightU,
        maxRightV
    )
  }

  /**
   * Creates a flat layer fed by the swapchain and tied to the scene object, and returns its layer
   * id. The stereo mode is sent as the enum's ordinal.
   */
  fun createQuadLayer(
      sceneSwapChain: SceneSwapchain,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ): Int {
    return nativeCreateQuadLayer(
        spatialInterface.appPtr_,
        sceneSwapChain.handle,
        dimW,
        dimH,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle
    )
  }

  /**
   * Cylinder variant of createQuadLayer; its shape is given by radius, central angle and aspect
   * ratio.
   */
  fun createCylinderLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ): Int {
    return nativeCreateCylinderLayer(
        spatialInterface.appPtr_,
        sceneSwapChain.handle,
        radius,
        centralAngle,
        aspectRatio,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle
    )
  }

  /**
   * Equirect variant; its shape is given by radius, a horizontal central angle and upper and lower
   * vertical angles.
   */
  fun createEquirectLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ): Int {
    return nativeCreateEquirectLayer(
        spatialInterface.appPtr_,
        sceneSwapChain.handle,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode.ordinal,
        sceneObject.handle
    )
  }

  /**
   * Unlike the create methods, the update methods take stereoMode as a raw int and pass it on, so
   * callers should send the same ordinal value that create derives from StereoMode.
   */
  fun updateQuadLayer(
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) {
    nativeUpdateQuadLayer(spatialInterface.appPtr_, id, dimW, dimH, pivotX, pivotY, stereoMode)
  }

  fun updateCylinderLayer(
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) {
    nativeUpdateCylinderLayer(
        spatialInterface.appPtr_,
        id,
        radius,
        centralAngle,
        aspectRatio,
        pivotX,
        pivotY,
        stereoMode
    )
  }

  fun updateEquirectLayer(
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) {
    nativeUpdateEquirectLayer(
        spatialInterface.appPtr_,
        id,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode
    )
  }

  /**
   * Last display rate that native code accepted; it starts at 90 and changes only when a rate
   * request succeeds.
   */
  private var displayRate = 90f

  /** Scene object used for environment depth occlusion. */
  private var depthMesh: SceneObject? = null

  /** Current environment depth mode. */
  private var currentDepthMode = EnvironmentDepthMode.OFF

  /** All SceneObjects in the Scene, keyed by handle. */
  private val sceneObjects_ = HashMap<Long, SceneObject>()

  /** Time, in ms, of the last button click for each entity. */
  private val lastClicked_ = HashMap<Entity, Long>()

  /** Last Scene Object that is being affected by raycasts from each entity. */
  private val lastFocusedSceneObject_ = HashMap<Entity, SceneObject?>()

  /**
   * Scene objects that received input since the last resolveInput. Being a set, it gives each
   * object one resolveInput call however many events it got.
   */
  private val unresolvedInputSceneObjects_ = mutableSetOf<SceneObject>()

  /** Add a SceneObject to the Scene. */
  fun addObject(ro: SceneObject) {
    // Keyed by handle, so adding a second object with the same handle replaces the first in the
    // registry without destroying it.
    sceneObjects_[ro.handle] = ro
  }

  /** Remove a SceneObject from the Scene, without calling destroy. */
  fun removeObject(ro: SceneObject) {
    // The object stays alive and the caller remains responsible for destroying it.
    sceneObjects_.remove(ro.handle)
  }

  /** Remove a SceneObject from the Scene and also calling its destroy method. */
  fun destroyObject(ro: SceneObject) {
    // destroy is called only when the removed entry is this same instance. If another object was
    // registered under the handle, that entry is removed and neither object is destroyed.
    val prev = sceneObjects_.remove(ro.handle)
    if (prev === ro && prev != null) {
      ro.destroy()
    }
  }

  /**
   * Check if the Scene contains a SceneObject.
   *
   * @return True if the object is in the Scene.
   */
  fun hasObject(ro: SceneObject): Boolean {
    // Matches by handle, so this also returns true when a different object is registered under the
    // same handle.
    return sceneObjects_.containsKey(ro.handle)
  }

  /**
   * Called when a source's input hits nothing. It ends focus for that source's previous object
   * only while no click button is held, so a held button keeps the object focused even after the
   * ray leaves it.
   */
  fun onNoIntersectionInput(sourceOfInput: Entity, changedIn: Int, buttonState: Int) {
    // Only the click bits of the current button state matter here; changedIn is not used.
    val clicked = ButtonBits.AllButtonClickMask.and(buttonState)

    // process only for the previously focused object
    if (clicked == 0 && lastFocusedSceneObject_.containsKey(sourceOfInput)) {
      val lastObject = lastFocusedSceneObject_[sourceOfInput]
      lastObject?.let { unresolvedInputSceneObjects_.add(it) }
      // stopInput receives the click time that onInput recorded for this source.
      lastObject?.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!)
      // With the focus entry gone, the next onInput from this source on any object counts as a new
      // focus.
      lastFocusedSceneObject_.remove(sourceOfInput)
    }
  }

  /**
   * Routes one input event from a source to a scene object and returns that object's onInput
   * result, or false when no registered object handles it. It tracks per-source focus, sending
   * stopInput to the previously focused object when focus moves, and queues every touched object
   * for resolveInput.
   */
  fun onInput(hitInfo: HitInfo, sourceOfInput: Entity, changedIn: Int, buttonState: Int): Boolean {
    // changed holds the click bits that changed in this event and clicked the click bits currently
    // down.
    val changed = ButtonBits.AllButtonClickMask.and(changedIn)
    val clicked = buttonState.and(ButtonBits.AllButtonClickMask)

    // record the time of the last click, on first input from a source or when a click happened
    if (!lastClicked_.containsKey(sourceOfInput) || changed != 0 && clicked != 0) {
      val position: Long = SystemClock.uptimeMillis()
      lastClicked_[sourceOfInput] = position
    }

    // Null when the hit handle is not registered, which the code treats like hitting nothing.
    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    val lastObject = lastFocusedSceneObject_[sourceOfInput]

    // A button held with no change is a drag: the event goes to the last focused object, not the
    // object now under the hit, and focus is left unchanged.
    if (changed == 0) {
      if (clicked != 0) {
        // hold down click events
        var res = false
        val lastObj = lastFocusedSceneObject_[sourceOfInput]
        if (lastObj != null) {
          // The drag event is delivered only if the focused object is still registered; otherwise
          // the call returns false.
          if (sceneObjects_[lastObj.handle] != null) {
            res = lastObject?.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClicked_[sourceOfInput]!!) ?: false
            lastObject?.let { unresolvedInputSceneObjects_.add(it) }
          }
        }
        return res
      }
    }

    // new focus on a sceneObject
    if (curObject == null && lastObject != null || curObject != null && lastObject == null || curObject != null && lastObject != null && curObject != lastObject) {
      lastObject?.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!)
      lastObject?.let { unresolvedInputSceneObjects_.add(it) }
    }

    // The current object receives every event that is not a hold, including press and release
    // events, along with the recorded click time.
    val res = curObject?.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClicked_[sourceOfInput]!!)
    curObject?.let { unresolvedInputSceneObjects_.add(it) }

    // Null is stored as well, so a miss on an unregistered handle becomes the new focus state for
    // this source.
    lastFocusedSceneObject_[sourceOfInput] = curObject
    return res ?: false
  }

  /**
   * Lets every object that received input since the last call settle that input once, then empties
   * the queue so the next batch starts fresh.
   */
  fun resolveInput() {
    for (sceneObject in unresolvedInputSceneObjects_) {
      sceneObject.resolveInput()
    }
    unresolvedInputSceneObjects_.clear()
  }

  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    // Clicks and hovers are looked up by handle and dropped when no object is registered under it.
    // They bypass the focus and click-time bookkeeping that onInput keeps.
    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    curObject?.onClickDown(hitInfo, sourceOfInput)
  }

  fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    val curObject = sceneObjects_[hitInfo.sceneObjectHandle]
    curObject?.onClick(hitInfo, sourceOfInput)
  }

  fun onHoverStart(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val curObject = sceneObjects_[sceneObjectHandle]
    curObject?.onHoverStart(sourceOfInput)
  }

  fun onHoverStop(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val curObject = sceneObjects_[sceneObjectHandle]
    curObject?.onHoverStop(sourceOfInput)
  }

  /**
   * Cached copy of the last origin sent to native code, so viewOrigin and viewSceneRotation can
   * answer without a native call.
   */
  private var lastViewOriginX = 0f
  private var lastViewOriginY = 0f
  private var lastViewOriginZ = 0f
  private var lastViewOriginDegRotation = 0f

  /**
   * Returns the cached values, not a native query, so it reflects only origins set through this
   * class.
   */
  val viewOrigin: Vector3
    get() = Vector3(lastViewOriginX, lastViewOriginY, lastViewOriginZ)

  /**
   * The rotation is taken as the yaw, the Euler y angle, of the current viewer pose, so the origin
   * moves without changing which way the view faces.
   */
  fun setViewOrigin(x: Float, y: Float, z: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z

    val viewPose = getViewerPose()
    val newRotation = viewPose.q.toEuler().y
    lastViewOriginDegRotation = newRotation

    nativeSetViewOrigin(spatialInterface.appPtr_, x, y, z, newRotation)
  }

  fun setViewOrigin(x: Float, y: Float, z: Float, degRotation: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    lastViewOriginDegRotation = degRotation

    nativeSetViewOrigin(spatialInterface.appPtr_, x, y, z, degRotation)
  }

  /**
   * Updates the player's origin by moving it in the direction it is facing, rather than using world
   * coordinates.
   *
   * This function first calculates the player's current viewing direction and new rotation, then
   * moves the origin by the given distance in that direction.
   *
   * @param deltaMove Distance by which to move the origin in the view direction.
   * @param deltaRotation Change in rotation, in degrees, to be added to the current view angle.
   */
  fun updateViewOrigin(deltaMove: Float, deltaRotation: Float) {
    // The new yaw is the viewer's current yaw plus deltaRotation. With yaw 90 and deltaRotation 0,
    // sin gives 1 and cos gives 0, so a deltaMove of 2 puts the origin 2 units along +x from the
    // viewer.
    val origin: Vector3 = viewOrigin
    val viewPose = getViewerPose()
    val newRotation = viewPose.q.toEuler().y + deltaRotation
    val rotationAsRadians = Math.toRadians(newRotation.toDouble())

    // x and z start from the viewer's current position, not the stored origin, while y keeps the
    // stored origin's height.
    setViewOrigin(
        viewPose.t.x + (sin(rotationAsRadians) * deltaMove).toFloat(),
        origin.y,
        viewPose.t.z + (cos(rotationAsRadians) * deltaMove).toFloat(),
        newRotation)
  }

  /**
   * Rotation cached by the last setViewOrigin call, in degrees.
   */
  val viewSceneRotation: Float
    get() = lastViewOriginDegRotation

  /**
   * Colors and direction are sent as separate components; environmentIntensity defaults to 1.
   */
  fun setLightingEnvironment(
      ambientColor: Vector3,
      sunColor: Vector3,
      sunDirection: Vector3,
      environmentIntensity: Float = 1.0f,
  ) {
    nativeSetLightingEnvironment(
        spatialInterface.appPtr_,
        ambientColor.x,
        ambientColor.y,
        ambientColor.z,
        sunColor.x,
        sunColor.y,
        sunColor.z,
        sunDirection.x,
        sunDirection.y,
        sunDirection.z,
        environmentIntensity)
  }

  fun enablePassthrough(enabled: Boolean) {
    nativeEnablePassthrough(spatialInterface.appPtr_, enabled)
  }

  fun enableHolePunching(enabled: Boolean) {
    nativeEnableHolePunching(spatialInterface.appPtr_, enabled)
  }

  /**
   * A single-color line sends the same ARGB value as both its start and end color.
   */
  fun drawDebugLine(from: Vector3, to: Vector3, color: Color, displayCount: Int) {
    nativeDrawDebugLine(
        spatialInterface.appPtr_,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        color.toArgb(),
        color.toArgb(),
        displayCount)
  }

  fun drawDebugLine(
      from: Vector3,
      to: Vector3,
      startColor: Color,
      endColor: Color,
      displayCount: Int
  ) {
    nativeDrawDebugLine(
        spatialInterface.appPtr_,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        startColor.toArgb(),
        endColor.toArgb(),
        displayCount)
  }

  fun updateIBLEnvironment(envFilename: String) {
    nativeUpdateIBLEnvironment(spatialInterface.appPtr_, envFilename)
  }

  fun setGlobalAttribute(name: String, value: Vector4) {
    // The Vector4 is sent as separate x, y, z and w floats under the attribute name.
    nativeSetGlobalAttributeVector4(spatialInterface.appPtr_, name, value.x, value.y, value.z, value.w)
  }

  fun clearGlobalAttribute(name: String) {
    nativeClearGlobalAttribute(spatialInterface.appPtr_, name)
  }

  fun clearAllGlobalAttributes() {
    nativeClearAllGlobalAttributes(spatialInterface.appPtr_)
  }

  /**
   * Plays at a fixed world position with no channel name and no looping; the volume defaults to 1.
   */
  fun playSound(soundAsset: SceneAudioAsset, position: Vector3, volume: Float = 1.0f) {
    nativePlaySpatialSceneAudio(
        spatialInterface.appPtr_,
        null,
        soundAsset.handle,
        volume,
        position.x,
        position.y,
        position.z,
        false)
  }

  /**
   * Follows the entity by sending its id instead of a position.
   */
  fun playSound(soundfile: SceneAudioAsset, entity: Entity, volume: Float = 1.0f) {
    nativePlaySpatialSceneAudio(
        spatialInterface.appPtr_, null, soundfile.handle, volume, entity.id, false)
  }

  /**
   * The only playSound overload here that passes a channel name, the same kind of name stopSound
   * takes.
   */
  fun playSound(soundfile: SceneAudioAsset, entity: Entity, volume: Float = 1.0f, channel: String) {
    nativePlaySpatialSceneAudio(
        spatialInterface.appPtr_, channel, soundfile.handle, volume, entity.id, false)
  }

  /**
   * No position or entity is sent, so this goes to the non-spatial native audio call.
   */
  fun playSound(soundAsset: SceneAudioAsset, volume: Float = 1.0f) {
    nativePlaySceneAudio(spatialInterface.appPtr_, null, soundAsset.handle, volume, false)
  }

  /**
   * The background track is the one call here that forwards a looping flag from the caller;
   * stopBackgroundSound stops it.
   */
  fun playBackgroundSound(soundAsset: SceneAudioAsset, volume: Float, looping: Boolean) {
    nativePlayBackgroundSceneAudio(spatialInterface.appPtr_, soundAsset.handle, volume, looping)
  }

  fun stopBackgroundSound() {
    nativeStopBackgroundSound(spatialInterface.appPtr_)
  }

  fun stopSound(channel: String) {
    nativeStopSound(spatialInterface.appPtr_, channel)
  }

  fun setAudioEnabled(enabled: Boolean) {
    nativeSetAudioEnabled(spatialInterface.appPtr_, enabled)
  }

  internal fun setAudioFocused(focused: Boolean) {
    // internal, so it can be called only from inside this module.
    nativeSetAudioFocused(spatialInterface.appPtr_, focused)
  }

  fun setReferenceSpace(space: ReferenceSpace) {
    // Sends the int stored in the ReferenceSpace's space field.
    nativeSetReferenceSpace(spatialInterface.appPtr_, space.space)
  }

  fun resetSessionStartPose() {
    nativeResetSessionStartPose(spatialInterface.appPtr_)
  }

  val sessionStartPose: Pose
    get() = nativeGetSessionStartPose(spatialInterface.appPtr_)

  fun setPassthroughLUT(lut: Lut?) {
    // A null Lut sends a null table to native code.
    nativeSetPassthroughLut(spatialInterface.appPtr_, lut?.table)
  }

  fun lineSegmentIntersect(from: Vector3, to: Vector3): HitInfo? {
    // Returns null when EntityContext has no data model; otherwise the intersection runs against
    // that model's handle.
    val dataModel: DataModel = EntityContext.getDataModel() ?: return null
    return nativeLineSegmentIntersect(
        spatialInterface.appPtr_, dataModel.getHandle(), from.x, from.y, from.z, to.x, to.y, to.z)
  }

  fun rayArcIntersect(
      from: Vector3,
      forward: Vector3,
      gravity: Vector3,
      steps: Int,
      color: Color =
          Color.valueOf(Color.TRANSPARENT),
  ): HitInfo? {
    val dataModel: DataModel = EntityContext.getDataModel() ?: return null
    return nativeRayArcIntersect(
        spatialInterface.appPtr_,
        dataModel.getHandle(),
        from.x,
        from.y,
        from.z,
        forward.x,
        forward.y,
        forward.z,
        gravity.x,
        gravity.y,
        gravity.z,
        steps,
        color.toArgb())
  }

  /** Tick Mixed Reality provider with the current Scene */
  fun tickMRScene() {
    // Forwards a per-call tick to the native mixed reality provider.
    nativeTickMRScene(spatialInterface.appPtr_)
  }


  /**Get the Layout of a room anchor.
   * @param anchorHandle the anchor to query for.
   * @return The room layout, see [Anchor.RoomLayout]
   */
  fun getSpaceRoomLayout(anchorHandle: Long): Anchor.RoomLayout {
    // Anchor calls from here on take a native anchor handle; the index-based overloads further
    // down read the results of the last completed query.
    return nativeGetSpaceRoomLayout(spatialInterface.appPtr_, anchorHandle)
  }

  /** Request the system to start scene capture */
  fun requestSceneCapture(): CompletableFuture<Unit> {
    // The future comes straight from native code, which decides when it completes.
    return nativeRequestSceneCapture(spatialInterface.appPtr_)
  }

  /**Get the triangle mesh of a space anchor.
   * @param anchorHandle the anchor to query for.
   * @return The triangle face vertices,  see [Anchor.SpaceTriangleMesh]
   */
  fun getSpaceTriangleMesh(anchorHandle: Long): Anchor.SpaceTriangleMesh {
    return nativeGetSpaceTriangleMesh(spatialInterface.appPtr_, anchorHandle)
  }

  /** Discover the anchors on device that satisfy [Anchor.FetchOptions].*/
  fun discoverSpaces(fetchOptions: Anchor.FetchOptions): CompletableFuture<Array<Anchor>> {
    return nativeDiscoverSpaces(spatialInterface.appPtr_, fetchOptions)
  }

  /** Set an anchor's component enable status.
   * @param anchorHandle the anchor to query for.
   * @param type the component type to set.
   * @param enable the target enable status.
   * @param timeoutNs the component status set timeout in nanoseconds. Defaults to 0.
   * @see com.meta.spatial.runtime.Anchor.SpaceComponentType
   */
  fun setSpaceComponentStatus(
      anchorHandle: Long,
      type: com.meta.spatial.runtime.Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long = 0): CompletableFuture<Void> {
    // timeoutNs defaults to 0 and is forwarded unchanged with the component type and the enable
    // flag.
    return nativeSetSpaceComponentStatus(spatialInterface.appPtr_, anchorHandle, type, enable, timeoutNs)
  }

  /**
   * Get the container UUIDs of an anchor.
   *
   * @return The UUIDs held by the anchor's space container.
   */
  fun getSpaceContainer(anchorHandle: Long): Array<UUID> = nativeGetSpaceContainer(spatialInterface.appPtr_, anchorHandle)

  /**
   * Get the semantic labels of an anchor.
   *
   * @return A list of Anchor's Semantic identifiers.
   */
  fun getAnchorSemanticLabels(anchorHandle: Long): List<String> {
    // The native result is one comma-separated string, split here into one list entry per
    // comma-delimited label.
    return nativeGetAnchorSemanticLabels(spatialInterface.appPtr_, anchorHandle).split(",")
  }

  /** Get the space's 3D bounding box.*/
  fun getAnchorBoundingBox3D(anchorHandle: Long): Bound3D {
    return nativeGetAnchorBoundingBox3D(spatialInterface.appPtr_, anchorHandle)
  }

  /**Get the space's 2D bounding box.*/
  fun getAnchorBoundingBox2D(anchorHandle: Long): Bound2D {
    return nativeGetAnchorBoundingBox2D(spatialInterface.appPtr_, anchorHandle)
  }

  /** Get the 2D boundary of a planar anchor. */
  fun getAnchorBoundary2D(anchorHandle: Long): Array<Vector2> {
    return nativeGetAnchorBoundary2D(spatialInterface.appPtr_, anchorHandle)
  }

  /**
   * Poll Anchor handle Pose
   *
   * @param anchorHandle The handle of the space anchor to query for.
   */
  fun getAnchorPose(anchorHandle: Long): Pose {
    return nativeGetAnchorPose(spatialInterface.appPtr_, anchorHandle)
  }

  /**
   * @suppress
   * Queries plane anchors.
  */
  internal fun queryAllPlaneAnchors() {
    // The query methods start native queries. isQueryAllAnchorsComplete reports completion, after
    // which getNumberOfAnchors and the index-based getters read the results.
    nativeQueryAllPlaneAnchors(spatialInterface.appPtr_)
  }

  /**
   * @suppress
   * Queries all available scene anchors. */
  internal fun queryAllAnchors() {
    nativeQueryAllAnchors(spatialInterface.appPtr_)
  }

  /**
   * @suppress
   * Queries object anchors.
  */
  @OptIn(SpatialSDKExperimentalAPI::class)
  internal fun queryAllObjectAnchors() {
    nativeQueryAllObjectAnchors(spatialInterface.appPtr_)
  }

  /** @suppress
   * Checks if all previously started anchor queries have completed.
   * @return `true` if all queries are complete, `false` otherwise.
   */
  internal fun isQueryAllAnchorsComplete(): Boolean {
    // Poll this before reading anchors by index.
    return nativeIsQueryAllAnchorsComplete(spatialInterface.appPtr_)
  }

  /** @suppress
   * Retrieves the total number of anchors received from the last completed query.
   * @return The number of available anchors.
   * @see queryAllPlaneAnchors
   * @see queryAllAnchors
   */
  internal fun getNumberOfAnchors(): Int {
    // Valid indices for the index-based getters run from 0 to this count minus 1.
    return nativeGetNumberOfAnchors(spatialInterface.appPtr_)
  }

  /** @suppress
   * @param index The index of the anchor to query, from 0 to [getNumberOfAnchors] - 1.
   * @return The semantic labels of the anchor at `index`, comma separated.
   */
  fun getAnchorSemanticLabels(index: Int): String {
    // Unlike the handle overload, this returns the raw comma-separated string without splitting
    // it.
    return nativeGetAnchorSemanticLabels(spatialInterface.appPtr_, index)
  }

  /** @suppress
   * @param index The index of the anchor to query.
   * @return The uuid of the space anchor.
   */
  internal fun getAnchorUUID(index: Int): String {
    return nativeGetAnchorUUID(spatialInterface.appPtr_, index)
  }
  /** @suppress Retrieves the 3D bounding box of the anchor at a given `index`. */
  internal fun getAnchorBound3D(index: Int): Bound3D {
    return nativeGetAnchorBound3D(spatialInterface.appPtr_, index)
  }

  /** @suppress Retrieves the 2D bounding box of the anchor at a given `index`. */
  internal fun getAnchorBound2D(index: Int): Bound2D {
    return nativeGetAnchorBound2D(spatialInterface.appPtr_, index)
  }

  /**
   * @suppress
   * Poll Anchor indexed Pose
   *
   * @param index The space index to query for.
   */
  fun getAnchorPose(index: Int): Pose {
    return nativeGetAnchorPose(spatialInterface.appPtr_, index)
  }

  /** @suppress */
  internal fun createUserAnchor(pose: Pose): Int {
    // The quaternion is sent in x, y, z, w order. The returned int is the id that deleteUserAnchor
    // takes.
    return nativeCreateUserAnchor(
        spatialInterface.appPtr_,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w)
  }

  /**
   * @suppress
   */
  internal fun deleteUserAnchor(anchorId: Int) {
    nativeDeleteUserAnchor(spatialInterface.appPtr_, anchorId)
  }

  fun processQueries(dataModel: DataModel): Boolean {
    // Runs pending native queries against the given data model's handle and returns the native
    // result.
    return nativeProcessQueries(spatialInterface.appPtr_, dataModel.getHandle())
  }

  fun setBackfillColor(color: Color4) {
    // Sends the Color4 components in red, green, blue, alpha order.
    nativeSetBackfillColor(
        spatialInterface.appPtr_, color.red, color.green, color.blue, color.alpha)
  }

  fun setDepthParams(minDepth: Float, maxDepth: Float) {
    nativeSetDepthParams(spatialInterface.appPtr_, minDepth, maxDepth)
  }

  fun setVirtualCameraPose(pose: Pose) {
    // The quaternion goes with w first, matching the native signature, unlike createUserAnchor,
    // which sends x, y, z, w.
    nativeSetVirtualCameraPose(
        spatialInterface.appPtr_,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.w,
        pose.q.x,
        pose.q.y,
        pose.q.z,
    )
  }

  fun enableVirtualCamera(enable: Boolean) {
    nativeEnableVirtualCamera(spatialInterface.appPtr_, enable)
  }

  @SpatialSDKExperimentalAPI
  fun getEyeOffsets(): Pair<Vector3, Vector3> {
    // Returns the pair of eye offsets built by native code.
    return nativeGetEyeOffsets(spatialInterface.appPtr_)
  }

  @SuppressWarnings("unused")
  fun getViewerPose(): Pose {
    // Both setViewOrigin and updateViewOrigin read this pose to get the current yaw and position.
    return nativeGetViewerPose(spatialInterface.appPtr_)
  }

  fun getNumberOfObjects(): Int {
    // Counts registered handles, not distinct instances.
    return sceneObjects_.size
  }

  fun enableMrPlaneTracker(enabled: Boolean) {
    nativeEnableMrPlaneTracker(spatialInterface.appPtr_, enabled)
  }

  /**
   * Setting the current mode again does nothing. Otherwise native depth is enabled for every mode
   * but OFF, and the occlusion quad exists only in OCCLUSION mode.
   */
  fun setEnvironmentDepthMode(mode: EnvironmentDepthMode) {
    if (currentDepthMode == mode) return
    currentDepthMode = mode

    val shouldEnableDepth = mode != EnvironmentDepthMode.OFF
    nativeEnableEnvironmentDepth(spatialInterface.appPtr_, shouldEnableDepth)

    when (mode) {
      EnvironmentDepthMode.OFF -> {
        // Removed through destroyObject, which destroys the quad only if it is registered under
        // its own handle.
        depthMesh?.let { destroyObject(it) }
        depthMesh = null
      }
      EnvironmentDepthMode.TEXTURE_ONLY -> {
        depthMesh?.let { destroyObject(it) }
        depthMesh = null
      }
      EnvironmentDepthMode.OCCLUSION -> {
        if (depthMesh == null) {
          // A 0.1 by 0.1 single-sided quad with a depth-only material, created only when none
          // exists, so repeated switches into OCCLUSION do not duplicate it.
          val quadMesh = SceneMesh.singleSidedQuad(
            0.1f, 0.1f,
            SceneMaterial.depthOnly(true)
          )
          depthMesh = SceneObject(this, quadMesh, "depth", null)
          // Frustum culling is turned off so the quad is never culled for lying outside the view.
          depthMesh?.shouldFrustumCull(false)
        }
      }
    }
  }

  fun enableEnvironmentDepth(enabled: Boolean) {
    // The boolean maps to OCCLUSION or OFF; TEXTURE_ONLY can be set only through
    // setEnvironmentDepthMode.
    setEnvironmentDepthMode(
      if (enabled) EnvironmentDepthMode.OCCLUSION else EnvironmentDepthMode.OFF
    )
  }

  fun setPreferredDisplayRate(rate: Float): Boolean {
    // The cached rate changes only when native code accepts the request, so a failed request
    // leaves the previous rate in place.
    val success: Boolean = nativeSetPreferredDisplayRate(spatialInterface.appPtr_, rate)
    if (success) {
      displayRate = rate
    }
    return success
  }

  fun requestExactDisplayRate(rate: Float): Boolean {
    // Same bookkeeping as setPreferredDisplayRate, but through the native exact-rate call.
    val success = nativeSetExactDisplayRate(spatialInterface.appPtr_, rate)
    if (success) {
      displayRate = rate
    }
    return success
  }

  fun getConfirmedFrameRate(): Float {
    // Returns the last rate native code accepted, 90 until a request succeeds; there is no native
    // query.
    return displayRate
  }

  /** Check if passthrough is enabled. */
  fun isSystemPassthroughEnabled(): Boolean {
    return isSystemPassthroughEnabled_
  }

  /**
   * Queried once, on first access, and then cached for this Scene's lifetime, so later changes are
   * not reflected.
   */
  private val isSystemPassthroughEnabled_: Boolean by lazy {
    nativeIsSystemPassthroughEnabled(spatialInterface.appPtr_)
  }

  /**
   * Loads a render model mesh.
   *
   * @param path the path of the model to load.
   * @return [SceneMesh], or null if the model fails to load.
   */
  fun loadRenderModelMesh(path: String): SceneMesh? {
    // A zero handle means the load failed, and is returned as null instead of wrapped in a
    // SceneMesh.
    val meshHandle = nativeLoadRenderModelMesh(spatialInterface.appPtr_, path)
    if (meshHandle == 0L) {
      return null
    }

    return SceneMesh(meshHandle)
  }

  /**
   * Get pose for a specific time.
   *
   * @param isLeftHand true for left hand, false for right hand
   * @param time the time to get the pose for.
   */
  @SpatialSDKExperimentalAPI
  fun getControllerPoseAtTime(isLeftHand: Boolean, time: Long): ControllerPose {
    // Returns the native pose of the left or right controller at the given time.
    return nativeGetControllerPoseAtTime(spatialInterface.appPtr_, isLeftHand, time)
  }

  /**
   * Reloads shaders from the provided paths.
   *
   * @param baseDir The base directory for the shaders.
   * @param vertexShaders List of vertex shader paths to reload.
   * @param fragmentShaders List of fragment shader paths to reload.
   */
  @SpatialSDKExperimentalAPI
  fun reloadShaders(
      baseDir: String,
      vertexShaders: List<String>,
      fragmentShaders: List<String>,
  ) {
    // The lists are converted to arrays for the native call; the base directory is forwarded
    // unchanged.
    nativeReloadShaders(
        spatialInterface.appPtr_, baseDir, vertexShaders.toTypedArray(), fragmentShaders.toTypedArray())
  }

  // Colorspace enums, passed to native code by value
  @DoNotStrip
  @SpatialSDKExperimentalAPI
  enum class ColorSpace(val value: Int) {
    /**
     * The explicit value, not the ordinal, is what setColorSpace sends, so these numbers are what
     * native code sees for each color space.
     */
    UNMANAGED(0),
    REC2020(1),
    REC709(2),
    RIFT_CV1(3),
    RIFT_S(4),
    QUEST(5),
    P3(6),
    ADOBE_RGB(7),
  }

  /** Sets the color space for the scene */
  @SpatialSDKExperimentalAPI
  fun setColorSpace(colorSpace: ColorSpace) {
    // Sends the enum's explicit value field.
    nativeSetColorSpace(spatialInterface.appPtr_, colorSpace.value)
  }

  /** Get the underlying graphics runtime name */
  @SpatialSDKExperimentalAPI
  fun getRuntimeName(): GraphicsRuntimeName =
      GraphicsRuntimeName.fromValue(nativeGetRuntimeName(spatialInterface.appPtr_))

  /** Get the OpenXR instance handle */
  @SpatialSDKExperimentalAPI
  fun getOpenXrInstanceHandle(): Long =
      nativeGetOpenXrInstanceHandle(spatialInterface.appPtr_)

  /** Get the OpenXR session handle */
  @SpatialSDKExperimentalAPI
  fun getOpenXrSessionHandle(): Long =
      nativeGetOpenXrSessionHandle(spatialInterface.appPtr_)

  /** Get the xrGetInstanceProcAddr pointer */
  @SpatialSDKExperimentalAPI
  fun getOpenXrGetInstanceProcAddrHandle(): Long =
      nativeGetOpenXrGetInstanceProcAddrHandle(spatialInterface.appPtr_)

  /**
   * JNI bindings. Each takes the native app pointer first, and the Kotlin wrappers above supply it
   * from spatialInterface.appPtr_.
   */
  private external fun nativeLoadRenderModelMesh(appInst: Long, path: String): Long

  private external fun nativeIsSystemPassthroughEnabled(appInst: Long): Boolean

  private external fun nativeSetExactDisplayRate(appInst: Long, rate: Float): Boolean

  private external fun nativeSetPreferredDisplayRate(appInst: Long, frameRate: Float): Boolean

  private external fun nativeEnableEnvironmentDepth(appInst: Long, enable: Boolean)

  private external fun nativeEnableMrPlaneTracker(appInst: Long, enabled: Boolean)

  private external fun nativeGetNumberOfAnchors(appInst: Long): Int

  /**
   * Overloaded by handle type: Long selects an anchor handle, Int an index into the last query's
   * results.
   */
  private external fun nativeGetAnchorPose(appInst: Long, handle: Long): Pose

  private external fun nativeGetAnchorPose(appInst: Long, index: Int): Pose

  private external fun nativeGetAnchorSemanticLabels(appInst: Long, handle: Long): String

  private external fun nativeGetAnchorSemanticLabels(appInst: Long, index: Int): String

  private external fun nativeGetAnchorUUID(appInst: Long, index: Int): String

  private external fun nativeGetAnchorBoundingBox3D(appInst: Long, handle: Long): Bound3D

  private external fun nativeGetAnchorBound3D(appInst: Long, index: Int): Bound3D

  private external fun nativeGetAnchorBoundingBox2D(appInst: Long, handle: Long): Bound2D

  private external fun nativeGetAnchorBound2D(appInst: Long, index: Int): Bound2D

  private external fun nativeGetAnchorBoundary2D(appInst: Long, handle: Long): Array<Vector2>

  private external fun nativeProcessQueries(appInst: Long, dmInst: Long): Boolean

  private external fun nativeQueryAllAnchors(appInst: Long)

  private external fun nativeQueryAllObjectAnchors(appInst: Long)

  private external fun nativeQueryAllPlaneAnchors(appInst: Long)

  private external fun nativeIsQueryAllAnchorsComplete(appInst: Long): Boolean

  /**
   * Parameter order puts the quaternion's w before x, y and z.
   */
  private external fun nativeSetVirtualCameraPose(
      appInst: Long,
      posePosX: Float,
      posePosY: Float,
      posePosZ: Float,
      poseQuatW: Float,
      poseQuatX: Float,
      poseQuatY: Float,
      poseQuatZ: Float,
  )

  private external fun nativeEnableVirtualCamera(appInst: Long, enable: Boolean)

  private external fun nativeSetDepthParams(appInst: Long, minDepth: Float, maxDepth: Float)

  private external fun nativeSetBackfillColor(
      appInst: Long,
      r: Float,
      g: Float,
      b: Float,
      a: Float,
  )

  private external fun nativeSetPassthroughLut(appInst: Long, lut: IntArray?)

  private external fun nativeSetReferenceSpace(appInst: Long, space: Int)

  private external fun nativeResetSessionStartPose(appInst: Long)

  private external fun nativeGetSessionStartPose(appInst: Long): Pose

  private external fun nativeSetAudioEnabled(appInst: Long, enable: Boolean)

  private external fun nativeSetAudioFocused(appInst: Long, focused: Boolean)

  private external fun nativeStopBackgroundSound(appInst: Long)

  private external fun nativeStopSound(appInst: Long, channel: String)

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean,
  )

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      entID: Long,
      looping: Boolean,
  )

  private external fun nativePlaySceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativePlayBackgroundSceneAudio(
      appInst: Long,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativeClearGlobalAttribute(appInst: Long, name: String)

  private external fun nativeClearAllGlobalAttributes(appInst: Long)

  private external fun nativeSetGlobalAttributeVector4(
      appInst: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeUpdateIBLEnvironment(appInst: Long, envFile: String)

  private external fun nativeDrawDebugLine(
      appInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
      startColor: Int,
      endColor: Int,
      displayCount: Int,
  )

  private external fun nativeEnablePassthrough(appInst: Long, passthrough: Boolean)

  private external fun nativeEnableHolePunching(appInst: Long, enable: Boolean)

  private external fun nativeSetLightingEnvironment(
      nativeInstance: Long,
      ambientColorR: Float,
      ambientColorG: Float,
      ambientColorB: Float,
      sunColorR: Float,
      sunColorG: Float,
      sunColorB: Float,
      sunDirectionX: Float,
      sunDirectionY: Float,
      sunDirectionZ: Float,
      environmentIntensity: Float,
  )

  private external fun nativeSetViewOrigin(
      appInst: Long,
      x: Float,
      y: Float,
      z: Float,
      degRotation: Float,
  )

  private external fun nativeGetEyeOffsets(appInst: Long): Pair<Vector3, Vector3>

  private external fun nativeGetViewerPose(appInst: Long): Pose

  private external fun nativeSetBodyTrackingJointSet(nativeInstance: Long, jointSet: Int)

  private external fun nativeSetBodyTrackingFidelity(nativeInstance: Long, fidelity: Int)

  private external fun nativeGetBodyJointCount(nativeInstance: Long): Int

  /**
   * Writes joint and skeleton entries into the two direct buffers in the documented layouts and
   * returns whether it succeeded.
   */
  private external fun nativeUpdateBodyTrackingBuffersAtTime(
      nativeInstance: Long,
      jointsBuffer: ByteBuffer,
      skeletonBuffer: ByteBuffer,
      time: Long,
  ): Boolean

  private external fun nativeGetControllerPoseAtTime(
      nativeInstance: Long,
      isLeftHandle: Boolean,
      time: Long,
  ): ControllerPose

  private external fun nativeGetSkeletonChangedCount(nativeInstance: Long): Int

  private external fun nativeLineSegmentIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
  ): HitInfo

  private external fun nativeRayArcIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      dx: Float,
      dy: Float,
      dz: Float,
      gx: Float,
      gy: Float,
      gz: Float,
      steps: Int,
      aarrggbb: Int,
  ): HitInfo


  private external fun nativeTickMRScene(appInst: Long)

  private external fun nativeGetSpaceRoomLayout(appInst: Long, anchor: Long): Anchor.RoomLayout

  private external fun nativeGetSpaceTriangleMesh(
      appInst: Long,
      anchor: Long,
  ): Anchor.SpaceTriangleMesh

  private external fun nativeGetSpaceContainer(appInst: Long, anchor: Long): Array<UUID>

  private external fun nativeDiscoverSpaces(appInst: Long, fetchOption: Anchor.FetchOptions): CompletableFuture<Array<Anchor>>

  private external fun nativeSetSpaceComponentStatus(
      appInst: Long,
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long): CompletableFuture<Void>

  private external fun nativeRequestSceneCapture(appInst: Long): CompletableFuture<Unit>

  private external fun nativeUpdateCylinderLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateQuadLayer(
      app: Long,
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateEquirectLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeRemoveLayer(app: Long, id: Int)

  private external fun nativeSetSecureLayers(app: Long, secureLayers: Boolean)

  private external fun nativeSetSkipRender(appInst: Long, skipRender: Boolean)

  private external fun nativeSetGlobalTransformScale(appInst: Long, scaleX: Float, scaleY: Float, scaleZ: Float)

  private external fun nativeSetLayerFilters(app: Long, id: Int, filters: Int)

  private external fun nativeSetLayerSecure(app: Long, id: Int, secure: Boolean)

  private external fun nativeCreateQuadLayer(
      app: Long,
      sceneSwapChain: Long,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateCylinderLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateEquirectLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeSetLayerScale(app: Long, id: Int, x: Float, y: Float, z: Float)

  private external fun nativeSetLayerColorScaleBias(
      app: Long,
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float,
  )

  private external fun nativeSetLayerAlphaBlend(
      app: Long,
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int,
  )

  private external fun nativeSetLayerZIndex(app: Long, id: Int, zIndex: Int)

  private external fun nativeSetLayerClip(
      app: Long,
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float,
      minRightV: Float,
      maxRightU: Float,
      maxRightV: Float,
  )

  /**
   * The quaternion here is ordered x, y, z, w, unlike nativeSetVirtualCameraPose.
   */
  private external fun nativeCreateUserAnchor(
      appInst: Long,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  ): Int

  private external fun nativeDeleteUserAnchor(appInst: Long, uid: Int)

  private external fun nativeSetColorSpace(nativeInstance: Long, colorSpace: Int)
  private external fun nativeGetRuntimeName(nativeInstance: Long): Int
  private external fun nativeGetOpenXrInstanceHandle(nativeInstance: Long): Long
  private external fun nativeGetOpenXrSessionHandle(nativeInstance: Long): Long
  private external fun nativeGetOpenXrGetInstanceProcAddrHandle(nativeInstance: Long): Long

  private external fun nativeReloadShaders(
      appInst: Long,
      baseDir: String,
      vertexShaders: Array<String>,
      fragmentShaders: Array<String>,
  )

  companion object {
    private const val ROTATION_STEP = 45.0f
    private const val MOVEMENT_STEP = 0.5f
    /**
     * Shared by all Scene instances and used for the body tracking error logs, which check
     * isLoggable before logging.
     */
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, "Scene")
  }
}
