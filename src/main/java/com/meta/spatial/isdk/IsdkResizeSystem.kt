package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.Crop
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.min

/**
 * Handles interactive panel resizing by detecting pointer events on panel resize corners
 * and dynamically resizing panels via their Scale component. Supports both controller
 * triggers and generic pointer (hand gesture) interactions.
 */
internal class IsdkResizeSystem : SystemBase() {
  companion object {
    private const val TAG = "IsdkResizeSystem"
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.PANEL, "IsdkResizeSystem")
  }

  /**
   * Looked up on the first execute; while it is null, no observers are registered and segment
   * types cannot be read, so no resize can start.
   */
  private var isdkSystem: IsdkSystem? = null
  /**
   * Turns the first execute into a one-time setup step for assets and sibling-system lookups.
   */
  private var isInitialized = false

  /**
   * Holds at most one session per panel entity. A session exists from beginResize until endResize
   * or delete removes it.
   */
  private val activeResizes = mutableMapOf<Entity, ResizeSession>()
  /**
   * Holds one observer handle per panel whose IsdkPanelResize is enabled. Keeping the handle lets
   * updateObservers skip registering twice and lets the observer be unregistered when resize is
   * disabled or the entity is deleted.
   */
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()

  /**
   * Cached on the first lookup that returns a value. While the lookup returns null, it is retried
   * on every event.
   */
  private var panelSegmentTypeDecoratorId: Long? = null

  /**
   * Reset in the first execute to whether a ScaleSystem exists. When it does, the layer scale is
   * set directly alongside the Scale component.
   */
  private var useLayerScale: Boolean = true

  // Mesh overlay resources for visual feedback
  private var resizeCoverMaterial: SceneMaterial? = null
  private var resizeCoverMesh: SceneMesh? = null
  private var grabAudio: SceneAudioAsset? = null
  private var dropAudio: SceneAudioAsset? = null

  /**
   * Holds per-drag values in meters. targetDimensions is the clamped goal, computedDimensions
   * moves toward it through smoothing, and computedScale is derived from the smoothed size.
   * lastUpdateTimeMillis supplies the frame delta for the smoothing.
   */
  private data class ResizeDragState(
      var targetDimensions: Vector2 = Vector2(0f, 0f),
      var computedDimensions: Vector2 = Vector2(0f, 0f),
      var computedScale: Vector3 = Vector3(1f, 1f, 1f),
      var lastUpdateTimeMillis: Long = 0
  )

  /**
   * Everything one drag needs, frozen at beginResize. Only dragState changes afterwards, and
   * processActiveResizes mutates it in place every frame.
   */
  private data class ResizeSession(
      val corner: HandleSegmentType,
      val interactorEntity: Entity,
      val isController: Boolean,
      val resizeMode: ResizeMode,
      val startSnapshot: ResizeStartSnapshot,
      val dragState: ResizeDragState,
      val panelSceneObject: SceneObject,
      val meshOverlay: SceneObject?,
      val relayoutResources: RelayoutRenderingResources?
  )

  /**
   * Runs in this order each frame: register observers, update sizes, then end controller drags.
   * Because the update runs before the poll, a controller whose trigger was released still gets
   * one final size update in that frame.
   */
  override fun execute() {
    if (!isInitialized) {
      initializeAssets()
      isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
      useLayerScale = systemManager.tryFindSystem<ScaleSystem>() != null
      isInitialized = true
    }

    updateObservers()
    processActiveResizes()
    pollControllerEndResize()
  }

  /**
   * Only entities where either component changed are visited. An enabled panel is registered once,
   * and a disabled one has its handle unregistered and removed.
   */
  private fun updateObservers() {
    val ds = isdkSystem ?: return

    val panels =
        Query.where { has(IsdkPanelResize.id, IsdkPanelDimensions.id) and changed(IsdkPanelResize.id, IsdkPanelDimensions.id) }
            .eval()

    for (panelEntity in panels) {
      val resize = panelEntity.tryGetComponent<IsdkPanelResize>()

      if (resize != null && resize.enabled) {
        if (!panelObserverHandles.containsKey(panelEntity)) {
          val handle =
              ds.registerInteractableObserver(panelEntity) { event ->
                processPointerEvent(panelEntity, event)
              }
          panelObserverHandles[panelEntity] = handle
        }
      } else {
        panelObserverHandles.remove(panelEntity)?.let { ds.unregisterInteractableObserver(it) }
        endResize(panelEntity)
      }
    }
  }

  /**
   * Decides between starting and ending a drag. While a session exists, corner events from any
   * other interactor are ignored. Controllers start on a fresh trigger press, and their sessions
   * end only through pollControllerEndResize. Other pointers start on Select and end on Unselect
   * or Cancel. Outside a corner, only an end event from the session's own interactor ends it.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    val segmentType = getSegmentTypeFromEvent(event)
    val existingSession = activeResizes[panelEntity]

    // Determine if this is an "end resize" event and whether it comes from the active interactor
    val isResizeEnd =
        event.type == PointerEventType.Unselect.id || event.type == PointerEventType.Cancel.id
    val isFromActiveInteractor =
        existingSession != null && existingSession.interactorEntity == event.source

    if (segmentType != null && segmentType.isResizeCorner) {
      val resize = panelEntity.tryGetComponent<IsdkPanelResize>() ?: return
      if (!resize.enabled) return
      if (existingSession != null && existingSession.interactorEntity != event.source) return

      val controller = event.source.tryGetComponent<Controller>()
      val isController = controller?.type == ControllerType.CONTROLLER
      when {
        isController && isControllerTriggerJustPressed(controller) ->
            beginResize(panelEntity, segmentType, event.hitInfo.point, resize, event.source)
        !isController && event.type == PointerEventType.Select.id ->
            beginResize(panelEntity, segmentType, event.hitInfo.point, resize, event.source)
        !isController && isResizeEnd -> endResize(panelEntity)
      }
      return
    }

    if (isResizeEnd && isFromActiveInteractor) {
      endResize(panelEntity)
    }
  }

  /**
   * The decorator value is an ordinal into HandleSegmentType.entries. A negative or too-large
   * value, or a missing decorator, yields null, which processPointerEvent treats as not a corner.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val ds = isdkSystem ?: return null

    val decoratorId =
        if (panelSegmentTypeDecoratorId == null) {
          ds.getEventDecoratorId("panelSegmentType").also { panelSegmentTypeDecoratorId = it }
        } else {
          panelSegmentTypeDecoratorId
        }

    return decoratorId?.let { id ->
      ds.getEventDecoratorValueLong(event, id)?.let { segmentOrdinal ->
        HandleSegmentType.entries.getOrNull(segmentOrdinal.toInt())
      }
    }
  }

  /**
   * Starts a session for one panel and corner. The panel must resolve to a PanelSceneObject, and a
   * Relayout resize on a cropped panel is refused before any state changes.
   */
  private fun beginResize(
      entity: Entity,
      corner: HandleSegmentType,
      startCursorWorldPoint: Vector3,
      resizeComponent: IsdkPanelResize,
      sourceOfInput: Entity,
  ) {
    val panelSceneObject =
        systemManager
            .findSystem<SceneObjectSystem>()
            .getSceneObject(entity)
            ?.getNow(null) as? PanelSceneObject
    if (panelSceneObject == null) {
      Log.e(TAG, "No PanelSceneObject found during beginResize")
      return
    }

    // ResizeMode.Relayout and PanelSceneObject.setCrop both drive the clip, so
    // they cannot coexist on the same panel.
    if (resizeComponent.resizeMode == ResizeMode.Relayout && panelSceneObject.crop != Crop.NONE) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Ignoring Relayout resize on cropped panel (entity=${entity.id}): " +
                "ResizeMode.Relayout and PanelSceneObject.setCrop both drive the " +
                "layer clip and cannot coexist on one panel. Use ResizeMode.Simple " +
                "to resize a cropped panel.",
            emptyMap())
      }
      return
    }

    // Capture initial state
    val entityQuaternion = getAbsoluteTransform(entity).q
    // The panel's world +Z axis becomes the normal of the drag plane through the start cursor
    // point. computeDimensions projects the interactor ray onto this plane.
    val worldForwardVector = entityQuaternion * Vector3(0f, 0f, 1f)
    // Records the starting pose, dimensions, scale, plane and cursor point. Every later frame
    // measures against this snapshot, not against the previous frame.
    val startSnapshot =
        captureResizeStartSnapshot(
            entity, panelSceneObject, worldForwardVector, startCursorWorldPoint)

    // Initialize drag state
    val initialDimensions =
        Vector2(
            startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x,
            startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y,
        )

    // Written back to the entity so the active corner is visible through the component while
    // dragging.
    resizeComponent.activeResizeCorner = mapToCornerState(corner)
    entity.setComponent(resizeComponent)

    val meshOverlay = createMeshOverlay(entity, initialDimensions.x, initialDimensions.y)
    val relayoutResources = captureRelayoutResources(resizeComponent, panelSceneObject)

    // Dividing by the base meters gives back the starting x/y scale (2.0 / 1.0 = 2 in the
    // example), so the first frame starts from no change.
    val currentScale =
        Vector3(
            initialDimensions.x / startSnapshot.panelDimensionsMeters.x,
            initialDimensions.y / startSnapshot.panelDimensionsMeters.y,
            startSnapshot.scale.z,
        )

    activeResizes[entity] =
        ResizeSession(
            corner,
            sourceOfInput,
            isControllerInput(sourceOfInput),
            resizeComponent.resizeMode,
            startSnapshot,
            ResizeDragState(
                initialDimensions,
                initialDimensions,
                currentScale,
                System.currentTimeMillis(),
            ),
            panelSceneObject,
            meshOverlay,
            relayoutResources,
        )

    IsdkPanelHandleHaptics.playSelectHapticFeedback(getScene().spatialInterface, sourceOfInput)
    grabAudio?.let { getScene().playSound(it) }
  }

  /**
   * Ends controller sessions when the trigger is no longer held or the Controller component is
   * gone. The component is recycled before ending.
   */
  private fun pollControllerEndResize() {
    // Iterate over a copy, since endResize removes entries from activeResizes
    for ((entity, session) in HashMap(activeResizes)) {
      if (session.isController) {
        val controller = session.interactorEntity.tryGetComponent<Controller>()
        val shouldEnd = controller == null || !isControllerTriggerPressed(controller)
        controller?.recycle()
        if (shouldEnd) endResize(entity)
      }
    }
  }

  /**
   * Applies the result of computeDimensions each frame. In Relayout mode the scale is capped at
   * the starting scale, so a computed 1.4 against a start of 1.0 applies 1.0 while 0.7 applies
   * 0.7. The uncapped size is applied at endResize through a pixel resize.
   */
  private fun processActiveResizes() {
    for ((entity, session) in activeResizes) {
      val resizeComponent = entity.tryGetComponent<IsdkPanelResize>() ?: continue
      if (computeDimensions(entity, session, resizeComponent, getInteractorRay(session.interactorEntity))) {
        val appliedScale =
            when (session.resizeMode) {
              ResizeMode.Relayout ->
                  Vector3(
                      min(session.dragState.computedScale.x, session.startSnapshot.scale.x),
                      min(session.dragState.computedScale.y, session.startSnapshot.scale.y),
                      session.startSnapshot.scale.z,
                  )
              else -> session.dragState.computedScale
            }

        // Writing the Scale component moves the entity. The layer is scaled directly only when a
        // ScaleSystem exists.
        entity.setComponent(Scale(appliedScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(appliedScale)
        }

        // Relayout also updates the clip and moves the handles to the uncapped computed
        // dimensions, so the handles follow the cursor even while the scale is capped.
        if (session.resizeMode == ResizeMode.Relayout) {
          applyRelayoutClipEffect(
              session.relayoutResources, appliedScale, session.startSnapshot.scale)
          applyRelayoutHandleOutset(
              entity, session.startSnapshot, session.dragState.computedDimensions)
        }

        updateMeshOverlay(entity, session)
      }
    }
  }

  /**
   * Returns false only when the panel has no Transform. If the ray does not meet the plane, the
   * previous target is kept but smoothing still advances toward it.
   */
  private fun computeDimensions(
      entity: Entity,
      session: ResizeSession,
      resizeComponent: IsdkPanelResize,
      interactorRay: Ray
  ): Boolean {
    val (rayOrigin, rayDirection) = interactorRay
    val currentCursorWorldPoint =
        MathUtils.Resize.projectRayOntoPlane(
            rayOrigin, rayDirection, session.startSnapshot.startCursorWorldPoint, session.startSnapshot.planeNormal)

    val baseDimensions = session.startSnapshot.panelDimensionsMeters

    if (currentCursorWorldPoint != null) {
      // Measured from the fixed start point, so the delta is the total drag so far.
      val cursorDelta = currentCursorWorldPoint - session.startSnapshot.startCursorWorldPoint
      val panelTransformComp = entity.tryGetComponent<Transform>() ?: return false
      val panelToWorld = panelTransformComp.transform
      panelTransformComp.recycle()
      // Only the rotation of the inverse is applied to the delta, because a direction vector must
      // not pick up the panel's translation.
      val worldToPanel = panelToWorld.inverse()
      val localDelta = worldToPanel.q * cursorDelta

      // Calculate target dimensions (panel local space)
      val targetDimensions =
          MathUtils.Resize.calculateTargetDimensions(
              localDelta,
              session.corner,
              resizeComponent.resizeSensitivity,
              baseDimensions,
              session.startSnapshot.scale,
              resizeComponent.preserveAspectRatio,
          )

      // Clamp to min/max bounds
      val aspectRatio =
          if (resizeComponent.preserveAspectRatio) {
            baseDimensions.x / baseDimensions.y
          } else null

      val clampedTargetDimensions =
          MathUtils.Resize.clampDimensionsToBounds(
              targetDimensions,
              resizeComponent.minDimensions,
              resizeComponent.maxDimensions,
              aspectRatio,
              baseDimensions,
          )

      session.dragState.targetDimensions = clampedTargetDimensions
    }

    // Apply time-based smoothing
    val currentTimeMillis = System.currentTimeMillis()
    // The first frame measures from beginResize. A 16 ms gap gives 0.016 s, and the decay
    // coefficient controls how far the size moves toward the target in that time.
    val deltaTimeSeconds = (currentTimeMillis - session.dragState.lastUpdateTimeMillis) / 1000.0f
    session.dragState.lastUpdateTimeMillis = currentTimeMillis

    val smoothedDimensions =
        MathUtils.Resize.applySmoothingToDimensions(
            session.dragState.targetDimensions,
            session.dragState.computedDimensions,
            deltaTimeSeconds,
            resizeComponent.smoothingDecayCoefficient,
        )

    session.dragState.computedDimensions = smoothedDimensions

    // Calculate final scale from smoothed dimensions
    val finalScale =
        MathUtils.Resize.calculateScaleFromDimensions(
            smoothedDimensions, baseDimensions, session.startSnapshot.scale.z, resizeComponent.preserveAspectRatio)

    session.dragState.computedScale = finalScale
    return true
  }

  /**
   * Removes the session before any other step, so later events or polls for this entity find
   * nothing to end. Simple and None modes keep the scale last written by processActiveResizes.
   */
  private fun endResize(entity: Entity) {
    val session = activeResizes[entity] ?: return
    activeResizes.remove(entity)

    IsdkPanelHandleHaptics.playReleaseHapticFeedback(getScene().spatialInterface, session.interactorEntity)
    dropAudio?.let { getScene().playSound(it) }

    val resizeComponent = entity.tryGetComponent<IsdkPanelResize>()
    if (resizeComponent != null) {
      resizeComponent.activeResizeCorner = ResizeCornerState.NONE
      entity.setComponent(resizeComponent)
    }

    session.meshOverlay?.destroy()

    when (session.resizeMode) {
      ResizeMode.Relayout -> {
        resetRelayoutClipEffect(session.relayoutResources)
        resetRelayoutHandleOutset(
            entity,
            session.startSnapshot.outset,
        )

        // Looked up again instead of using the session's copy. If the lookup fails, the method
        // returns before the pixel resize and final scale are applied.
        val panelSceneObject =
            systemManager
                .findSystem<SceneObjectSystem>()
                .getSceneObject(entity)
                ?.getNow(null) as PanelSceneObject?
                ?: run {
                  Log.w(TAG, "Failed to find PanelSceneObject on resize end.")
                  return
                }

        val localScale = session.dragState.computedScale

        // Scales the pixel size by the growth relative to the start. For example, 1000 px at start
        // scale 1.0 and a computed scale of 1.5 becomes 1500 px.
        session.startSnapshot.panelDimensionsPixels?.let {
          panelSceneObject.resize(
              (it.width * localScale.x / session.startSnapshot.scale.x).toInt(),
              (it.height * localScale.y / session.startSnapshot.scale.y).toInt(),
          )
        }
        // Applies the uncapped final scale that was held back during the drag.
        entity.setComponent(Scale(localScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(localScale)
        }
      }
      ResizeMode.Simple,
      ResizeMode.None -> {
        // No extra handling required.
      }
    }
  }

  /**
   * Unregisters the observer and discards any active drag and its overlay, without playing
   * feedback or resizing.
   */
  override fun delete(entity: Entity) {
    panelObserverHandles.remove(entity)?.let { handle ->
      isdkSystem?.unregisterInteractableObserver(handle)
    }
    activeResizes.remove(entity)?.meshOverlay?.destroy()
  }

  /**
   * Runs once on the first execute. The one material and mesh are shared by every overlay created
   * later.
   */
  private fun initializeAssets() {
    // Translucent material for the resize overlay
    resizeCoverMaterial =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_overlay",
            arrayOf(
                SceneMaterialAttribute(
                    "dimensions",
                    SceneMaterialDataType.Vector4,
                ),
            ),
        )
    resizeCoverMaterial!!.sortOrder = SortOrder.TRANSLUCENT
    resizeCoverMaterial!!.blendMode = BlendMode.TRANSLUCENT

    // Every overlay reuses this quad and scales its scene object to the panel size in meters.
    resizeCoverMesh = SceneMesh.singleSidedQuad(0.5f, 0.5f, resizeCoverMaterial!!)

    // Load audio assets for resize interactions
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
  }

  /**
   * Creates a separate scene object placed 1 mm along the panel's local -Z at the panel's
   * rotation. Its scale and shader dimensions are the panel's current world size.
   */
  private fun createMeshOverlay(
      entity: Entity,
      currentWidthMeters: Float,
      currentHeightMeters: Float
  ): SceneObject {
    val globalPose = getAbsoluteTransform(entity)
    val worldForwardVector = globalPose.q * Vector3(0f, 0f, -1f)

    val meshOverlay =
        SceneObject(
            getScene(),
            resizeCoverMesh!!,
            "resizeCover_${entity.id}",
            null,
        )

    // Position slightly in front of panel
    meshOverlay.setPosition(globalPose.t + worldForwardVector * 0.001f)
    meshOverlay.setRotationQuat(globalPose.q)
    meshOverlay.setScale(Vector3(currentWidthMeters, currentHeightMeters, 1f))

    // Set initial dimensions to the current grabbed size
    resizeCoverMaterial?.setAttribute(
        "dimensions", Vector4(currentWidthMeters, currentHeightMeters, 0f, 0f))

    return meshOverlay
  }

  /**
   * Re-reads the panel pose every frame so the overlay follows a moving panel. Its size comes from
   * computedScale rather than the capped scale, so in Relayout mode it shows the full requested
   * size.
   */
  private fun updateMeshOverlay(entity: Entity, session: ResizeSession) {
    val coverSceneObject = session.meshOverlay ?: return

    val globalPose = getAbsoluteTransform(entity)
    val worldForwardVector = globalPose.q * Vector3(0f, 0f, -1f)
    coverSceneObject.setPosition(globalPose.t + worldForwardVector * 0.001f)
    coverSceneObject.setRotationQuat(globalPose.q)

    val scale = session.dragState.computedScale
    val w = session.startSnapshot.panelDimensionsMeters.x * scale.x
    val h = session.startSnapshot.panelDimensionsMeters.y * scale.y
    coverSceneObject.setScale(Vector3(w, h, 1f))
    resizeCoverMaterial?.setAttribute("dimensions", Vector4(w, h, 0f, 0f))
  }
}
