/*
 * Drives the grab and resize handles of every panel that carries the panel, grab-handle and
 * dimensions components, giving each one an IsdkPanelHandleCoordinator kept in a per-panel
 * TrackedPanel. Pointer events come in through observer callbacks registered with IsdkSystem;
 * those callbacks only update the panel's GrabbedInputSummary or resize-hover state and mark the
 * panel dirty. execute then creates or refreshes coordinators from component changes and hands
 * each dirty panel's summary to its coordinator. lateExecute pushes absolute transforms to all
 * coordinators and ticks only those still animating, dropping them from the ticking set once they
 * settle.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBaseWithLateExecute
import com.meta.spatial.isdk.handles.EmittingInputSource
import com.meta.spatial.isdk.handles.GrabbedInputSummary
import com.meta.spatial.isdk.handles.IsdkPanelHandleCoordinator
import com.meta.spatial.isdk.handles.IsdkPanelHandleMeshCreator
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.getAbsoluteTransform
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible
import java.util.concurrent.ConcurrentHashMap

/**
 * System that manages the grab and resize handles of panels, forwarding pointer events to each
 * panel's handle coordinator.
 */
class IsdkPanelPaddingRenderSystem : SystemBaseWithLateExecute() {
  /**
   * Setup is deferred to the first execute because the lateinit meshes, the audio and isdkSystem
   * are assigned there, and createTrackedPanel reads them; execute always runs initialize before
   * creating any coordinator.
   */
  private var hasInitialized = false

  // Handle meshes, created on initialization
  lateinit var grabbableEdgeMesh: SceneMesh
  /**
   * Reading any of these lateinit fields before initialize has run throws
   * UninitializedPropertyAccessException.
   */
  lateinit var grabbableCornerMesh: SceneMesh

  // Mesh for the resize corners
  lateinit var resizeCornerMesh: SceneMesh

  // Audio for grab/drop feedback
  lateinit var grabAudio: SceneAudioAsset
  /**
   * The same mesh and audio instances are passed to every coordinator rather than created per
   * panel.
   */
  lateinit var dropAudio: SceneAudioAsset

  /**
   * Stays null when no IsdkSystem is registered; observers are then never added and
   * getSegmentTypeFromEvent always returns null.
   */
  private var isdkSystem: IsdkSystem? = null

  // Cached decorator ID for panel segment type field
  private var panelSegmentTypeDecoratorId: Long? = null

  // Consolidated per-panel state — updated by observer callbacks, read by tick functions.
  private data class TrackedPanel(
      var grabbedSummary: GrabbedInputSummary = GrabbedInputSummary(),
      var handleCoordinator: IsdkPanelHandleCoordinator? = null,
  )

  /**
   * Entries are added only in execute and removed only in delete; lateExecute walks every entry
   * each frame.
   */
  private val panelStates = mutableMapOf<Entity, TrackedPanel>()

  // Observer-based pointer event tracking
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()

  // Entities with pointer events since last sync — populated by observer, drained in tick.
  // ConcurrentHashMap-backed set to tolerate concurrent observer callbacks.
  private val dirtyEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet()

  // Entities with active coordinators needing per-frame tick() — event-driven, not Query.eval().
  private val tickingEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet()

  // Resize corner hover tracking, keyed by (panel, input source).
  // Tracks which resize corner each ray is currently over, so that an unhover can be
  // inferred when the ray leaves through a non-resize segment.
  private val resizeCornerHoverTracking = mutableMapOf<Pair<Entity, Entity>, HandleSegmentType>()

  /**
   * Order matters: initialize first, then create or refresh coordinators from component changes,
   * then drain the events gathered since the last frame.
   */
  override fun execute() {
    if (!hasInitialized) {
      hasInitialized = true
      initialize()
    }

    // Sync coordinators when panel/grab components change on existing panels
    Query.where {
          // A panel becomes tracked only on a frame where the query reports one of the listed
          // components as changed on an entity that has all three required components.
          has(Panel.id, IsdkPanelGrabHandle.id, IsdkPanelDimensions.id)
              .and(
                  changed(
                      Panel.id,
                      IsdkPanelGrabHandle.id,
                      IsdkPanelDimensions.id,
                      IsdkPanelResize.id,
                      IsdkGrabbable.id,
                      Scale.id,
                      Visible.id,
                      Hittable.id,
                  ))
        }
        .eval()
        .forEach { entity ->
          if (panelStates.containsKey(entity)) {
            // Existing panel — just update coordinator and register/unregister observer
            panelStates[entity]?.handleCoordinator?.let { coordinator ->
              coordinator.updateFromComponents()
              // Queued so that lateExecute ticks the coordinator at least until any animation
              // toward the new component state settles.
              tickingEntities.add(entity)
            }
            // Always attempt observer registration/unregistration when component changes
            updateObserverRegistration(entity)
          } else {
            // New panel: create coordinator and register observer
            panelStates[entity] = createTrackedPanel(entity)
          }
        }

    // Drain dirty set — process pointer event state from observer callbacks
    for (dirtyEntity in dirtyEntities) {
      // State may be missing if the panel was deleted after its event arrived; the safe calls then
      // skip it.
      val state = panelStates[dirtyEntity]
      // The coordinator is given the summary object itself, the same instance the observer
      // callbacks keep mutating.
      state?.handleCoordinator?.processGrabInput(state.grabbedSummary)
      tickingEntities.add(dirtyEntity)
    }
    /**
     * Cleared only after the whole set is processed, so each dirty panel is handed to its
     * coordinator once per frame.
     */
    dirtyEntities.clear()
  }

  override fun lateExecute() {
    // One timestamp per frame, so every coordinator ticks against the same time.
    val currentTime = System.currentTimeMillis()

    // Update coordinator with panel absolute transforms.
    for ((panelEntity, trackedPanel) in panelStates) {
      // Transforms are pushed for every tracked panel, ticking or not, so a settled coordinator
      // still follows a moving panel.
      val panelAbsTransform = panelEntity.getAbsoluteTransform()
      trackedPanel.handleCoordinator?.updatePanelAbsoluteTransform(
          panelAbsTransform,
      )
    }

    // Tick active coordinators — only entities in tickingEntities are iterated.
    val entitiesToRemove = mutableSetOf<Entity>()
    for (tickEntity in tickingEntities) {
      // Entities with no tracked state are skipped.
      val coordinator = panelStates[tickEntity]?.handleCoordinator ?: continue
      coordinator.tick(currentTime)

      // Remove from ticking set when animations settle and no deferred unhover remains.
      if (!coordinator.isAnimating() && !coordinator.isPendingUnhover()) {
        // Collected and removed after the loop instead of removing from the set while iterating
        // it; execute or a later event adds the panel back.
        entitiesToRemove.add(tickEntity)
      }
    }
    tickingEntities.removeAll(entitiesToRemove)
  }

  /**
   * Checks whether the panel should have pointer event observation and registers/unregisters
   * accordingly. Observers are needed when IsdkGrabbable or IsdkPanelResize is enabled.
   */
  private fun updateObserverRegistration(entity: Entity) {
    // Without an IsdkSystem nothing can be registered, so the method does nothing.
    val system = isdkSystem ?: return
    val componentManager = requireNotNull(EntityContext.getComponentManager())

    // Use tryReadIntoComponent so missing components read as null
    val grabbableTypeId = componentManager.typeID(IsdkGrabbable::class)
    val grabbablePool = entity.dataModel.getOrCreatePool(IsdkGrabbable::class)
    val grabbable =
        entity.tryReadIntoComponent(grabbablePool.borrow(entity.id), grabbableTypeId)

    val resizeTypeId = componentManager.typeID(IsdkPanelResize::class)
    val resizePool = entity.dataModel.getOrCreatePool(IsdkPanelResize::class)
    val resize =
        entity.tryReadIntoComponent(resizePool.borrow(entity.id), resizeTypeId)

    val needsObservation = (grabbable?.enabled == true) || (resize?.enabled == true)
    // Needed but missing registers an observer; present but no longer needed removes it; in every
    // other case nothing changes, so repeated calls never stack handles.
    val hasObserver = panelObserverHandles.containsKey(entity)

    if (!needsObservation && hasObserver) {
      // Grabbable AND resize both disabled — tear down observer
      val handle = panelObserverHandles.remove(entity)
      if (handle != null) system.unregisterInteractableObserver(handle)
    } else if (needsObservation && !hasObserver) {
      // Registration — either component just enabled
      val handle =
          system.registerInteractableObserver(entity) { event -> processPointerEvent(entity, event) }
      // Stored so that later disable and delete can find and unregister this exact handle.
      panelObserverHandles[entity] = handle
    }
  }

  /**
   * Processes a single pointer event from the observer, updating [GrabbedInputSummary] and flagging
   * the panel as dirty for sync in the next execute.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    // Only grab events are handled
    if (event.semanticType != SemanticType.Grab.id) return

    // Events for panels not (or no longer) tracked are dropped.
    val trackedPanel = panelStates[panelEntity] ?: return

    // Check if this event targets a resize corner bar
    val segType = getSegmentTypeFromEvent(event)
    // Resize-corner events never touch the grab summary; they end in the return below.
    if (segType != null && segType.isResizeCorner) {
      val coordinator = trackedPanel.handleCoordinator ?: return
      val now = System.currentTimeMillis()
      // Keyed by panel and source so two rays on the same panel are tracked independently.
      val trackKey = Pair(panelEntity, event.source)

      when (event.type) {
        PointerEventType.Hover.id -> {
          resizeCornerHoverTracking[trackKey] = segType
          coordinator.processResizeHover(segType, true, now, event.source)
          dirtyEntities.add(panelEntity)
        }
        PointerEventType.Unhover.id -> {
          // An unhover is forwarded only when a hover was recorded, and it uses the recorded
          // segment rather than the event's.
          val tracked = resizeCornerHoverTracking.remove(trackKey)
          if (tracked != null) {
            coordinator.processResizeHover(tracked, false, now, event.source)
            dirtyEntities.add(panelEntity)
          }
        }
      }
      // Select, Unselect and Move on a resize corner fall through the when unhandled and leave the
      // panel clean.
      return
    }

    // Unhover without a segment type while this ray still has a resize corner tracked:
    // infer the unhover of that resize corner.
    if (event.type == PointerEventType.Unhover.id && segType == null) {
      val trackKey = Pair(panelEntity, event.source)
      // Example: ray R hovers a resize corner of panel P, storing (P, R) → that corner; R then
      // leaves with an event that carries no segment type, so the entry is removed and an unhover
      // for that corner is sent. Without a stored entry the event falls through to grab handling.
      val tracked = resizeCornerHoverTracking.remove(trackKey)
      if (tracked != null) {
        val coordinator = trackedPanel.handleCoordinator ?: return
        val now = System.currentTimeMillis()
        coordinator.processResizeHover(tracked, false, now, event.source)
        dirtyEntities.add(panelEntity)
        return
      }
    }

    // Mutated in place; nothing is copied to the coordinator here.
    val summary = trackedPanel.grabbedSummary

    when (event.type) {
      PointerEventType.Hover.id -> {
        // A fresh hover always overwrites any earlier entry, so degrabbed starts false.
        summary.emittingInputSources[event.source] =
            EmittingInputSource(point = event.hitInfo.point, degrabbed = false)
      }
      PointerEventType.Select.id -> {
        // Degrab the previously grabbing source
        if (summary.grabbingSource != null) {
          // Only one source grabs at a time. Example: A is grabbing and B selects, so A's entry
          // becomes degrabbed = true and grabbingSource becomes B.
          val prev = summary.emittingInputSources[summary.grabbingSource!!]
          if (prev != null) {
            summary.emittingInputSources[summary.grabbingSource!!] = prev.copy(degrabbed = true)
          }
        }
        summary.grabbingSource = event.source
      }
      PointerEventType.Unselect.id -> {
        // Releasing clears grabbingSource only when this source holds it; if A releases after B
        // took over, B stays the grabber and A's degrabbed flag is reset to false.
        if (summary.grabbingSource == event.source) {
          summary.grabbingSource = null
        }
        val current = summary.emittingInputSources[event.source]
        if (current != null && current.degrabbed) {
          summary.emittingInputSources[event.source] = current.copy(degrabbed = false)
        }
      }
      PointerEventType.Unhover.id -> {
        // Removing the entry does not clear grabbingSource if this source was grabbing.
        summary.emittingInputSources.remove(event.source)
      }
      PointerEventType.Move.id -> {
        // No state change on move; the point is updated below.
      }
    }

    // Update the contact point for this source
    summary.emittingInputSources[event.source]?.let { existing ->
      summary.emittingInputSources[event.source] = existing.copy(point = event.hitInfo.point)
    }

    // Every grab event that reaches this point marks the panel dirty, including Move and
    // unrecognised types, after the source's contact point has been refreshed if it has an entry.
    dirtyEntities.add(panelEntity)
  }

  /**
   * Extracts the [HandleSegmentType] from the panel segment type field on the grab action. Returns
   * null if the event does not carry a panel segment type.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    // The decorator id is looked up lazily and cached; a null lookup is retried on the next call.
    val system = isdkSystem ?: return null
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = system.getEventDecoratorId("panelSegmentType")
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return null
    val ordinal = system.getEventDecoratorValueLong(event, decoratorId) ?: return null
    // The value is read as an index into HandleSegmentType.entries; an out-of-range index, such as
    // 99 with fewer entries, gives null through getOrNull.
    return HandleSegmentType.entries.getOrNull(ordinal.toInt())
  }

  /** Creates a new tracked panel state with its handle coordinator and optional observer. */
  private fun createTrackedPanel(panelEntity: Entity): TrackedPanel {
    // Depends on initialize having filled the shared meshes and audio; scene is the one this
    // system runs in.
    val state =
        TrackedPanel(
            handleCoordinator =
                IsdkPanelHandleCoordinator(
                    panelEntity,
                    grabbableEdgeMesh,
                    grabbableCornerMesh,
                    resizeCornerMesh,
                    getScene(),
                    grabAudio,
                    dropAudio,
                ),
        )

    // Register observer for this panel's pointer events
    val system = isdkSystem
    // Registration goes through updateObserverRegistration, which registers only when
    // IsdkGrabbable or IsdkPanelResize is enabled and records the handle.
    if (system != null) {
      updateObserverRegistration(panelEntity)
    }

    // The returned state starts with an empty GrabbedInputSummary.
    return state
  }

  private fun initialize() {
    grabbableEdgeMesh = IsdkPanelHandleMeshCreator.createGrabbableEdgeMesh()
    grabbableCornerMesh = IsdkPanelHandleMeshCreator.createGrabbableCornerMesh()
    resizeCornerMesh = IsdkPanelHandleMeshCreator.createResizeCornerMesh()
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
    // tryFindSystem yields null when the system is absent, leaving observers and segment decoding
    // inactive.
    isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
  }

  override fun delete(entity: Entity) {
    // Untracked entities return at once; for tracked ones the observer is removed before the
    // coordinator is destroyed, so no callback reaches a destroyed coordinator through this
    // registration.
    val trackedPanel = panelStates.remove(entity) ?: return
    // Unregister observer
    val handle = panelObserverHandles.remove(entity)
    if (handle != null) {
      isdkSystem?.unregisterInteractableObserver(handle)
    }
    // Clean up resize corner hover tracking for this panel
    resizeCornerHoverTracking.keys.removeAll { it.first == entity }
    // Destroy coordinator
    trackedPanel.handleCoordinator?.destroy()
  }
}
