/*
 * Drives the handle strips drawn around a panel entity, which are used to grab it or to resize it
 * from a corner. updateFromComponents reads the panel's components, picks the active segments,
 * creates their SceneObjects on demand and lays them out with IsdkPanelHandleGeometry, while
 * updatePanelAbsoluteTransform moves them with the panel. Grab input goes through
 * IsdkPanelHandleGrabStateMachine and resize corners through IsdkPanelResizeCornerStateMachine,
 * and each writes its own visual state here. tick advances the deferred unhover, the hover dwell
 * timer and all animations, then pushes the values into the segments' materials; the owner keeps
 * calling it while isAnimating or isPendingUnhover is true.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.isdk.IsdkPanelGrabHandle
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.isdk.IsdkPanelResize
import com.meta.spatial.isdk.MathUtils
import com.meta.spatial.isdk.toHandleSegmentType
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible

/**
 * Coordinates the handle segments of a panel. Owns the SceneObjects of the segments and the
 * mutable visual state (GrabbedVisualState and the resize corner states), and hands pure data to
 * the state machines and the geometry helper.
 */
class IsdkPanelHandleCoordinator(
    private val panelEntity: Entity,
    private val grabbableEdgeMesh: SceneMesh,
    private val grabbableCornerMesh: SceneMesh,
    private val resizeCornerMesh: SceneMesh,
    private val scene: Scene,
    private val grabAudio: SceneAudioAsset,
    private val dropAudio: SceneAudioAsset,
) {
  // Configuration state from panel components (drives geometry and material uniforms)
  private lateinit var currentConfig: PanelConfig

  // Visibility state from panel components (drives SceneObject creation/visibility)
  private var isGrabbable: Boolean = false
  /**
   * Together with isGrabbable and isVisible, this is the last state applied by setVisible, which
   * returns early when none of the three change. isResize also switches the fade channel of the
   * grab edges on or off in updateHandleShaders.
   */
  private var isResize: Boolean = false

  // Tracked previous active resize corner to detect changes
  private var previousActiveResizeCorner: HandleSegmentType? = null

  /**
   * Holds one entry per segment that has ever been active. Entries are only added in setVisible
   * and only removed by destroy, so a hidden segment keeps its SceneObject and is shown again
   * without being rebuilt.
   */
  private val trackedSegments = mutableMapOf<HandleSegmentType, SegmentData>()
  /**
   * Panel world pose, left as Pose() until updatePanelAbsoluteTransform first supplies one.
   * Segment positions and the preserved highlight position are both mapped through it.
   */
  private var panelAbsoluteTransform: Pose = Pose()
  /**
   * Panel-wide visual state shared by the grab edges and grab corners. It is only ever reassigned
   * in this class, never changed field by field, so oldVisualState in processGrabInput stays a
   * stable snapshot.
   */
  private var grabbedState: GrabbedVisualState = GrabbedVisualState()

  // Resize corner state.
  // Initialize with all resize corners to ensure they're always animated/updated
  // even if components are missing (they will default to inactive behavior)
  private val resizeCornerStates: MutableMap<HandleSegmentType, ResizeCornerVisualState> =
      HandleSegmentType.resizeCorners.associateWith { ResizeCornerVisualState() }.toMutableMap()

  // Track current visibility to avoid redundant SceneObject creation
  private var isVisible: Boolean = true

  /**
   * Resolved once, on first use. When true, the z of the cursor position sent to the shader is
   * negated in updateHandleShaders.
   */
  private val needsZFlip by lazy { scene.getRuntimeName() == GraphicsRuntimeName.MHE }

  /**
   * Reading the components at construction initializes currentConfig, which updateHandleShaders
   * needs. With the starting flags (visible, not grabbable, not resizable), a visible panel that
   * is neither grabbable nor resizable hits the early exit in setVisible, which matches its empty
   * active set.
   */
  init {
    updateFromComponents()
  }

  /**
   * Returns true if the coordinator needs tick() to be called (hover dwell timer, pending unhover,
   * or active animations).
   */
  fun isAnimating(): Boolean =
      grabbedState.isAnimating || resizeCornerStates.values.any { it.isAnimating }

  /**
   * Returns true if there's a pending unhover awaiting next tick. Used by owner to trigger tick()
   * when animation phase completes.
   */
  fun isPendingUnhover(): Boolean = grabbedState.pendingUnhover != PendingUnhoverState.None

  /** Pulls component data from panel entity and triggers updates if values have changed. */
  fun updateFromComponents() {
    // 1. Read IsdkPanelGrabHandle
    val grabHandleTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelGrabHandle::class)
    // Each component is borrowed from its pool and read into an instance. A missing
    // IsdkPanelGrabHandle falls back to a default instance, so outset, zOffset, color and
    // scaleFactor always have values.
    val grabHandle =
        (panelEntity.dataModel.getOrCreatePool(IsdkPanelGrabHandle::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), grabHandleTypeId)
        } ?: IsdkPanelGrabHandle())
    val grabHandleOutset = grabHandle.outset
    val grabHandleZOffset = grabHandle.zOffset
    val grabHandleColor = grabHandle.color
    val grabHandleScaleFactor = grabHandle.scaleFactor

    // 2. Read IsdkPanelDimensions
    val dimensionsTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelDimensions::class)
    // IsdkPanelDimensions and Scale also fall back to defaults when absent, so newConfig can
    // always be built.
    val dimensions =
        panelEntity.dataModel.getOrCreatePool(IsdkPanelDimensions::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), dimensionsTypeId)
        } ?: IsdkPanelDimensions()
    val panelDimensions = dimensions.dimensions
    val panelLocalOffset = dimensions.localOffset

    // 3. Read Scale
    val scaleTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(Scale::class)
    val scaleComponent =
        panelEntity.dataModel.getOrCreatePool(Scale::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), scaleTypeId)
        } ?: Scale()
    val panelScale = scaleComponent.scale

    // 4. Read visibility and grabbability states
    val visibleTypeId = requireNotNull(EntityContext.getComponentManager()).typeID(Visible::class)
    // Unlike the configuration components, Visible, Hittable, IsdkGrabbable and IsdkPanelResize
    // stay null when absent; each null is turned into a default further down.
    val visible =
        panelEntity.dataModel.getOrCreatePool(Visible::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), visibleTypeId)
        }

    val hittableTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(Hittable::class)
    val hittable =
        panelEntity.dataModel.getOrCreatePool(Hittable::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), hittableTypeId)
        }

    val grabbableTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkGrabbable::class)
    val grabbable =
        panelEntity.dataModel.getOrCreatePool(IsdkGrabbable::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), grabbableTypeId)
        }
    // No IsdkGrabbable component means no grab segments.
    val newIsGrabbable = grabbable?.enabled ?: false

    val resizeTypeId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelResize::class)
    val resize =
        panelEntity.dataModel.getOrCreatePool(IsdkPanelResize::class).let {
          panelEntity.tryReadIntoComponent(it.borrow(panelEntity.id), resizeTypeId)
        }
    // Likewise, no IsdkPanelResize component means no resize corners and no fade on the edges.
    val newIsResize = resize?.enabled ?: false

    // Bundles every value that affects geometry and material uniforms; step 7 compares it with the
    // stored config.
    val newConfig =
        PanelConfig(
            outset = grabHandleOutset,
            zOffset = grabHandleZOffset,
            color = grabHandleColor,
            scaleFactor = grabHandleScaleFactor,
            dimensions = panelDimensions,
            localOffset = panelLocalOffset,
            panelScale = panelScale)

    // A panel without a Visible component counts as visible.
    val isPanelVisible = visible?.isVisible ?: true

    // With no Hittable component the left side is null, which differs from NoCollision, so the
    // panel counts as clickable. Only an explicit NoCollision makes it unclickable and hides every
    // handle.
    val isPanelClickable = hittable?.hittable != MeshCollision.NoCollision

    // 5. Determine visibility: Only visible if panel is visible AND clickable
    val newIsVisible = isPanelVisible && isPanelClickable

    // 6. Update segment visibility
    setVisible(newIsVisible, newIsGrabbable, newIsResize)

    // 6.1. Check for any hanging resize corners.
    // Resize corner visual state is usually managed by the input callback.
    // However, we have to do this here in case a corner is active and you hide the panel via
    // Hittable/Visible.
    val newActiveResizeCorner = resize?.activeResizeCorner?.toHandleSegmentType()

    // Process grab state for resize corners (startResize/endResize)
    if (newActiveResizeCorner != previousActiveResizeCorner) {
      // One timestamp is shared by the end and start transitions. The old corner is released
      // before the new one is grabbed, so a move from one corner to another yields one end and one
      // start, and a change to null yields only an end.
      val currentTime = System.currentTimeMillis()

      // Process end resize for previously active corner
      previousActiveResizeCorner?.let { processResizeGrab(it, isGrabbed = false, currentTime) }

      // Process start resize for newly active corner
      newActiveResizeCorner?.let { processResizeGrab(it, isGrabbed = true, currentTime) }

      // Remembered so that the next call reacts only to a change of the active corner, not to the
      // same corner being reported again.
      previousActiveResizeCorner = newActiveResizeCorner
    }

    // 7. Update the configuration
    if (::currentConfig.isInitialized) {
      // Only save the new configuration if it has changed.
      if (newConfig != currentConfig) {
        // The assignment happens only on inequality; repositionSegments below runs either way.
        currentConfig = newConfig
      }
    } else {
      // This is the first call, from init, so there is nothing to compare against.
      currentConfig = newConfig
    }

    // 8. Reposition segments
    repositionSegments()
  }

  /** Processes grab input, triggers the state change, and evaluates visual transitions. */
  internal fun processGrabInput(grabbedSummary: GrabbedInputSummary) {
    // Snapshot from which the transition is judged and from which the current alpha and radius are
    // carried over.
    val oldVisualState = grabbedState
    val currentTime = System.currentTimeMillis()

    // Use the state machine to process input and determine new state
    val inputResult = IsdkPanelHandleGrabStateMachine.processInput(grabbedSummary, oldVisualState)

    // GUARD: Defer Grabbed -> Unhovered transition to next tick to ensure Drag events are
    // processed before drag ends
    if (shouldDeferGrabbedToUnhover(oldVisualState, inputResult.interactionState)) {
      // Instead of applying Grabbed to Unhovered now, the input is parked with pendingUnhover set
      // to Waiting, and nothing else changes. tick turns Waiting into ReadyToProcess on its next
      // call and replays the stored summary on the call after that. On the replay,
      // shouldDeferGrabbedToUnhover returns false because pendingUnhover is no longer None, so the
      // transition goes through.
      grabbedState =
          oldVisualState.copy(
              pendingUnhover = PendingUnhoverState.Waiting,
              pendingGrabbedSummary = grabbedSummary)
      // No audio, haptics or animations start while the transition is deferred.
      return
    }

    // Gathers what the state machine needs to build animations that start from the current alpha
    // and radius, and to compare the old focused input source with the new one.
    val context =
        TransitionContext(
            currentTime = currentTime,
            currentAlpha = oldVisualState.currentAlpha,
            currentOuterRadius = oldVisualState.currentOuterRadius,
            highlightPos = inputResult.highlightPos,
            panelWorldTransform = panelAbsoluteTransform,
            focusedInputSource = inputResult.focusedInputSource,
            oldFocusedInputSource = oldVisualState.focusedInputSource)

    // From the old and new interaction states, this decides which animations, hover timer and
    // preserved highlight position go with the transition.
    val actions =
        IsdkPanelHandleGrabStateMachine.getTransitionActions(
            oldState = oldVisualState.interactionState,
            newState = inputResult.interactionState,
            context = context,
            oldVisualState = oldVisualState)

    // Side effects such as the grab and drop audio run before the new state is stored. The state
    // that follows keeps the current alpha and radius, keeps the old animations when the
    // transition brings none, and clears any pending unhover, which also ends a replay started by
    // tick.
    IsdkPanelHandleGrabStateMachine.executeSideEffects(
        actions, context, scene, grabAudio, dropAudio)

    // Store animation state and state machine data in the same copy
    grabbedState =
        GrabbedVisualState(
            interactionState = inputResult.interactionState,
            focusedInputSource = inputResult.focusedInputSource,
            highlightPos = inputResult.highlightPos,
            hoverStartTime = actions.hoverStartTime,
            preservedRelativeHighlightPos = actions.preservedPosition,
            currentAlpha = oldVisualState.currentAlpha,
            currentOuterRadius = oldVisualState.currentOuterRadius,
            alphaAnimation = actions.animationAlpha ?: oldVisualState.alphaAnimation,
            radiusAnimation = actions.radiusAnimation ?: oldVisualState.radiusAnimation,
            pendingUnhover = PendingUnhoverState.None,
            pendingGrabbedSummary = null)
  }

  /**
   * Unified resize state transition handler. Takes the current state machine state and determines
   * the next state, side effects, and animations.
   *
   * @param segmentType The resize corner to transition
   * @param newInteractionState The desired interaction state for this corner
   * @param currentTime Current timestamp for animation timing
   */
  internal fun processResizeStateChange(
      segmentType: HandleSegmentType,
      newInteractionState: HandleInteractionState,
      currentTime: Long
  ) {
    // Only resize corners are handled here; any other segment type is ignored.
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    // Nothing to do if the interaction state is unchanged
    if (state.interactionState == newInteractionState) return

    // Use the state machine to handle transition logic
    val context =
        ResizeCornerTransitionContext(
            currentTime = currentTime,
            currentAlpha = state.currentAlpha,
            currentThickness = state.currentThickness)

    // Animations are built from the corner's current alpha and thickness, so a transition that
    // interrupts a running one continues from where that one is.
    val actions =
        IsdkPanelResizeCornerStateMachine.getTransitionActions(
            oldState = state.interactionState, newState = newInteractionState, context = context)

    // Update interaction state
    state.interactionState = newInteractionState

    // Apply animations from state machine actions
    actions.alphaAnimation?.let { state.alphaAnimation = it }
    // A null animation leaves the running one in place.
    actions.thicknessAnimation?.let { state.thicknessAnimation = it }
  }

  /**
   * Set resize hover state for a corner. Uses hover source tracking to prevent hover flickering.
   *
   * @param segmentType The resize corner
   * @param isHovered True if hover is starting, false if hover is ending
   * @param currentTime Current timestamp for animation timing
   * @param sourceOfInput The entity causing the hover state change
   */
  internal fun processResizeHover(
      segmentType: HandleSegmentType,
      isHovered: Boolean,
      currentTime: Long,
      sourceOfInput: Entity
  ) {
    // Same guard as in processResizeStateChange, so a non-corner segment never touches a hover
    // source set.
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    // Track hover source
    val wasHovered = state.hoveringInputSources.isNotEmpty()
    // Hover is tracked per input source. If two hands hover a corner and one leaves, the set still
    // holds the other, isNowHovered stays true, and the corner does not flicker to Unhovered.
    if (isHovered) {
      state.hoveringInputSources.add(sourceOfInput)
    } else {
      state.hoveringInputSources.remove(sourceOfInput)
    }
    val isNowHovered = state.hoveringInputSources.isNotEmpty()

    // Hover changes don't override the Grabbed state
    if (state.interactionState != HandleInteractionState.Grabbed) {
      // While the corner is Grabbed, the source set is still updated, so a later release in
      // processResizeGrab falls back to the right state.
      val newInteractionState =
          if (isNowHovered) HandleInteractionState.Hovered else HandleInteractionState.Unhovered

      // Haptic: Play hover feedback on hover enter
      if (!wasHovered && isNowHovered) {
        // This plays only when the set goes from empty to non-empty, so a second source joining an
        // already hovered corner adds no pulse.
        IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, sourceOfInput)
      }

      // Use unified state change handler
      processResizeStateChange(segmentType, newInteractionState, currentTime)
    }
  }

  /**
   * Set resize grab state for a corner.
   *
   * @param segmentType The resize corner
   * @param isGrabbed True if grab is starting, false if grab is ending
   * @param currentTime Current timestamp for animation timing
   */
  internal fun processResizeGrab(
      segmentType: HandleSegmentType,
      isGrabbed: Boolean,
      currentTime: Long
  ) {
    if (!segmentType.isResizeCorner) return
    val state = resizeCornerStates[segmentType] ?: return

    // Grab wins. On release, the corner returns to Hovered if any source still hovers it, and
    // otherwise to Unhovered.
    val newInteractionState =
        when {
          isGrabbed -> HandleInteractionState.Grabbed
          state.hoveringInputSources.isNotEmpty() -> HandleInteractionState.Hovered
          else -> HandleInteractionState.Unhovered
        }

    // Use unified state change handler
    processResizeStateChange(segmentType, newInteractionState, currentTime)
  }

  /**
   * Order matters here. The pending unhover is resolved first so that its animations are evaluated
   * in the same tick, and the dwell check may then replace the alpha animation. Only after that
   * are animations evaluated and written to the materials.
   */
  fun tick(currentTime: Long) {
    // 1. Process any pending unhover from the previous tick.
    when (grabbedState.pendingUnhover) {
      PendingUnhoverState.Waiting -> {
        // This step only advances the state; the stored summary is replayed on the following tick.
        grabbedState = grabbedState.copy(pendingUnhover = PendingUnhoverState.ReadyToProcess)
      }
      PendingUnhoverState.ReadyToProcess -> {
        // processGrabInput resets pendingUnhover to None and drops the stored summary.
        grabbedState.pendingGrabbedSummary?.let { processGrabInput(it) }
      }
      PendingUnhoverState.None -> {}
    }

    // 2. Check the dwell timer to trigger the edge flash
    val hoverStart = grabbedState.hoverStartTime
    // hoverStartTime comes from the state machine's transition actions. The flash fires once,
    // because firing clears the timer.
    if (hoverStart != null) {
      val elapsed = currentTime - hoverStart
      val DWELL_THRESHOLD_MS = 150L
      // For example, hoverStart 1000 and currentTime 1150 give elapsed 150, which fires the flash;
      // at 1149 it waits for another tick. The flash animates alpha from its current value to 0.55
      // over 0.2 seconds.
      if (elapsed >= DWELL_THRESHOLD_MS) {
        // Time to flash
        val alphaAnim =
            PanelHandleAnimation(
                startTime = currentTime,
                duration = 0.2f,
                startValue = grabbedState.currentAlpha,
                targetValue = 0.55f,
                easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
                delaySeconds = if (grabbedState.currentAlpha == 0f) 0.1f else 0f)

        // Haptic: Play hover feedback on edge flash
        grabbedState.focusedInputSource?.let { inputSource ->
          IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, inputSource)
        }

        // Clear the timer and fire the animation
        grabbedState = grabbedState.copy(hoverStartTime = null, alphaAnimation = alphaAnim)
      }
    }

    // 3. Evaluate animation timelines
    grabbedState = grabbedState.evaluateAnimations(currentTime)
    // Resize corner states are evaluated in place, unlike grabbedState, which is reassigned.
    resizeCornerStates.values.forEach { it.evaluateAnimations(currentTime) }

    // 4. Push updated values to SceneObjects
    updateHandleShaders()
  }

  /** Updates material uniforms on all tracked SceneObjects based on current visual state. */
  fun updateHandleShaders() {
    // Does nothing until updateFromComponents has built a configuration.
    if (!::currentConfig.isInitialized) return

    // A preserved position is relative to the panel and is mapped into world space through the
    // current pose, so the highlight follows the panel while it fades out. Otherwise the live
    // highlightPos is used as it is. Either way, z is negated when needsZFlip is true, and null
    // means there is no cursor.
    val cursorWorld =
        grabbedState.preservedRelativeHighlightPos?.let { loc ->
          (panelAbsoluteTransform * loc).let { if (needsZFlip) Vector3(it.x, it.y, -it.z) else it }
        }
            // Else, the standard real-time hover
            ?: grabbedState.highlightPos?.let { if (needsZFlip) Vector3(it.x, it.y, -it.z) else it }

    for ((segmentType, segmentData) in trackedSegments) {
      // Segments whose SceneObject has no material are skipped.
      val material = segmentData.sceneObject.materials?.firstOrNull() ?: continue

      // Handle resize corners with their dedicated state (fully independent of grab state)
      if (segmentType.isResizeCorner) {
        val state = resizeCornerStates[segmentType]
        if (state != null) {
          // Calculate resize corner specific alpha (independent of grab/global alpha)
          val resizeColor =
              Vector4(
                  currentConfig.color.x,
                  currentConfig.color.y,
                  currentConfig.color.z,
                  state.currentAlpha * currentConfig.color.w)

          // Calculate dynamic percent radius relative to the 0.004f base thickness.
          val percentRadius = state.currentThickness / 0.004f

          // The corner's own alpha scales the configured alpha, and the color is converted from
          // standard to linear RGBA before upload.
          material.setAttribute("color", MathUtils.standardToLinearRGBA(resizeColor))

          // Apply animated percent radius
          val resizeCornerParams = Vector4(percentRadius, 0f, 0f, 0f)
          // percentRadius is the animated thickness divided by the 0.004 base; for example, 0.006
          // gives 1.5 and 0.004 gives 1.0.
          material.setAttribute("thickness", resizeCornerParams)
        }
        // Resize corners never receive the grab attributes set below.
        continue
      }

      // All grab edges and grab corners share one alpha and one outer radius, because grabbedState
      // covers the whole panel.
      val animatedAlpha = grabbedState.currentAlpha
      val animatedOuterRadius = grabbedState.currentOuterRadius

      // Compute animated material parameters based on geometric state
      // Color: Base color from config, alpha animated separately
      val colorWithAnimatedAlpha =
          Vector4(
              currentConfig.color.x,
              currentConfig.color.y,
              currentConfig.color.z,
              animatedAlpha * currentConfig.color.w)
      // cursorState: Use preserved position during animation fade-out, current position otherwise
      val cursorState: Vector4 =
          cursorWorld?.let { Vector4(it.x, it.y, it.z, 1f) } ?: Vector4(0f, 0f, 0f, 0f)

      // highlightParams: Use animated outerRadius for visual effect
      val highlightParams =
          Vector4(
              0f,
              animatedOuterRadius,
              currentConfig.scaleFactor.x,
              currentConfig.scaleFactor.y)

      // cursorState has w 1 when a cursor position exists and is all zero when it does not;
      // highlightParams carries the outer radius and the configured scaleFactor.
      material.setAttribute("colorFactor", MathUtils.standardToLinearRGBA(colorWithAnimatedAlpha))
      material.setAttribute("cursorState", cursorState)
      material.setAttribute("highlightParams", highlightParams)

      // Check segment type for fade params. Only enables fade channel if the panel is in resize
      // mode.
      if (segmentType.isGrabEdge) {
        // Worked example: a horizontal edge 0.5 long with scaleFactor.x 1 gives fadeInsetUV 0.055
        // / 0.5 = 0.11 and fadeLengthUV 0.04 / 0.5 = 0.08. Doubling scaleFactor doubles both, and
        // a longer edge shrinks both.
        val fadeParams =
            if (isResize) {
              // Calculate fade in UV space (0-1) based on world-space constants
              val isHorizontal = segmentType.isHorizontalEdge
              // Horizontal (Top/Bottom) edges have their primary UV axis (U-axis, .x) running
              // horizontally; vertical (Left/Right) edges have their primary UV axis (V-axis, .y)
              // running vertically.

              // Get the world-space length of the edge segment
              val segmentLengthWorld =
                  if (isHorizontal) {
                    segmentData.calculatedSize.x // Horizontal edge, so use X-size
                  } else {
                    segmentData.calculatedSize.y // Vertical edge, so use Y-size
                  }

              // Get the scale factor for the panel's corresponding axis
              val scaleFactor =
                  if (isHorizontal) {
                    currentConfig.scaleFactor.x // Horizontal edge needs X scale
                  } else {
                    currentConfig.scaleFactor.y // Vertical edge needs Y scale
                  }

              // Convert world-space constants to a normalized UV-space value
              // We are converting a constant size (0.055m) into a ratio (0-1)
              // based on the current *visual* size of the panel's edge,
              // accounting for the panel's scaleFactor.
              val fadeInsetWorld = 0.055f * scaleFactor
              val fadeLengthWorld = 0.04f * scaleFactor

              val fadeInsetUV = fadeInsetWorld / segmentLengthWorld
              val fadeLengthUV = fadeLengthWorld / segmentLengthWorld

              // Pass the appropriate mode flag to the shader (horizontal ? 1.0 : 0.0).
              val modeFlag = if (isHorizontal) 1.0f else 0.0f

              // Send normalized UV-space values to the shader.
              Vector4(fadeInsetUV, fadeLengthUV, modeFlag, 1.0f)
            } else {
              // Fade disabled for non-resizable panels
              Vector4(0f, 0f, 0f, 0f)
            }
        // Only grab edges are sent fadeParams; grab corners never are.
        material.setAttribute("fadeParams", fadeParams)
      }
    }
  }

  /**
   * Updates the absolute transform of the panel and triggers segment repositioning. Should be
   * called when the panel entity moves in world space.
   *
   * @param absoluteTransform The new absolute transform (position + quaternion) of the panel entity
   */
  fun updatePanelAbsoluteTransform(absoluteTransform: Pose) {
    // An identical pose leaves the SceneObjects untouched.
    if (panelAbsoluteTransform != absoluteTransform) {
      panelAbsoluteTransform = absoluteTransform
      applySegmentTransforms()
    }
  }

  private fun shouldDeferGrabbedToUnhover(
      oldState: GrabbedVisualState,
      newInteractionState: HandleInteractionState
  ): Boolean {
    // Only the Grabbed to Unhovered transition is deferred; Grabbed to Hovered applies at once.
    val isGrabbedToUnhover =
        oldState.interactionState == HandleInteractionState.Grabbed &&
            newInteractionState == HandleInteractionState.Unhovered
    // The None check lets the replayed input through, so a transition is deferred once and not
    // again on every retry.
    return isGrabbedToUnhover && oldState.pendingUnhover == PendingUnhoverState.None
  }

  /**
   * Calculates and updates sizes/offsets for all tracked segments.
   *
   * Assumes that no segments are added or removed, only repositioned.
   *
   * @see setVisible
   */
  private fun repositionSegments() {
    // Geometry is computed for every tracked segment, hidden or not, so a segment shown again by
    // setVisible already has its size and offset. updateFromComponents calls setVisible before
    // this method, so segments created there are laid out in the same call.
    val allSegments = trackedSegments.keys
    val geometry =
        IsdkPanelHandleGeometry.calculateGeometryForSegments(allSegments, currentConfig)

    // Update the tracked segment data with new calculations
    geometry.forEach { (segmentType, geom) ->
      trackedSegments[segmentType]?.let { segmentData ->
        segmentData.calculatedSize = geom.size
        segmentData.calculatedOffset = geom.worldPosition
      }
    }

    // Update transforms in world space
    applySegmentTransforms()
  }

  /**
   * Applies world transforms to all tracked segment meshes based on panel absolute transform.
   * Positions segments using the panel's absolute transform (which already includes the panel's
   * Scale component).
   */
  private fun applySegmentTransforms() {
    val pose = panelAbsoluteTransform

    // Offsets are relative to the panel origin. They are rotated and translated by the pose, so
    // only the position differs between segments.
    trackedSegments.forEach { (_, segmentData) ->
      // Calculate local offset for this segment
      val localOffset = segmentData.calculatedOffset

      // Transform the local offset by the panel's world transform (rotation + translation)
      val worldPosition = pose * localOffset

      // Set world position and rotation from absolute transform
      segmentData.sceneObject.setPosition(worldPosition)
      // Every segment shares the panel's rotation. Its scale is x and y from the geometry, with z
      // fixed at 1.
      segmentData.sceneObject.setRotationQuat(panelAbsoluteTransform.q)

      // Apply scale (geometry-relative scale)
      segmentData.sceneObject.setScale(
          Vector3(segmentData.calculatedSize.x, segmentData.calculatedSize.y, 1f))
    }
  }

  /**
   * Updates handle visibility including visibility, grabbability, and edge/resize modes. Creates
   * SceneObjects on-demand when first activated.
   */
  private fun setVisible(newIsVisible: Boolean, newIsGrabbable: Boolean, newIsResize: Boolean) {
    // Early exit: Check if anything changed
    if (newIsVisible == isVisible && newIsGrabbable == isGrabbable && newIsResize == isResize) {
      return
    }

    // Update state
    isVisible = newIsVisible
    isGrabbable = newIsGrabbable
    isResize = newIsResize

    // Calculate active segment set based on new state
    val activeSegments = mutableSetOf<HandleSegmentType>()

    // An invisible or unclickable panel gets an empty set, which hides every tracked segment
    // without destroying it.
    if (isVisible) {

      if (isGrabbable) {
        // Always have edges active when grabbable
        activeSegments.addAll(HandleSegmentType.grabEdges)
      }
      if (isResize) {
        // Always have resize active when resizable
        activeSegments.addAll(HandleSegmentType.resizeCorners)
      }
      // Additionally, we only show grab-corners if the panel is grabbable but not resizeable.
      // A panel can be grabbable and resizeable and then we do not show the grabCorners
      // because there's resizeCorners where they appear.
      if (isGrabbable && !isResize) {
        // A panel that is both grabbable and resizable therefore shows the grab edges plus the
        // resize corners.
        activeSegments.addAll(HandleSegmentType.grabCorners)
      }
    }

    // Phase 1: Create SceneObjects for new segments
    HandleSegmentType.entries.forEach { segmentType ->
      if (activeSegments.contains(segmentType) && !trackedSegments.containsKey(segmentType)) {
        // This segment should be active but doesn't have a SceneObject yet
        createTrackedSegment(segmentType)
      }
    }

    // Phase 2: Update visibility of all segments based on active set
    HandleSegmentType.entries.forEach { segmentType ->
      val shouldBeVisible = activeSegments.contains(segmentType)
      // This will hide/show based on the active set
      trackedSegments[segmentType]?.sceneObject?.setIsVisible(shouldBeVisible)
    }
  }

  /**
   * Edge and corner meshes are shared by all segments of their kind, and the SceneObject is named
   * after the segment type. A new segment starts with zero size and offset until
   * repositionSegments runs.
   */
  private fun createTrackedSegment(segmentType: HandleSegmentType) {
    // Select appropriate mesh based on segment type
    val mesh =
        when {
          segmentType.isGrabEdge -> grabbableEdgeMesh
          segmentType.isGrabCorner -> grabbableCornerMesh
          else -> resizeCornerMesh
        }

    val sceneObject = SceneObject(scene, mesh, segmentType.name)
    trackedSegments[segmentType] = SegmentData(sceneObject)
  }

  /**
   * Destroys every SceneObject this coordinator created. Clearing the map leaves later tick and
   * transform calls with no segments to touch.
   */
  fun destroy() {
    trackedSegments.forEach { (_, segmentData) -> segmentData.sceneObject.destroy() }
    trackedSegments.clear()
  }

  /**
   * calculatedSize lies in the panel plane (x, y), and calculatedOffset is relative to the panel
   * origin before the pose is applied.
   */
  private data class SegmentData(
      val sceneObject: SceneObject,
      var calculatedSize: Vector2 = Vector2(0f, 0f),
      var calculatedOffset: Vector3 = Vector3(0f, 0f, 0f)
  )
}
