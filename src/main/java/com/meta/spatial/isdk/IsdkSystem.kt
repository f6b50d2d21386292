/*
 * Runs the per-frame ISDK interaction loop. It starts the native api on the first active frame,
 * pushes changed panel data, ticks the native side and gets back pointer events. Each event
 * updates per-controller hover, select and scroll counts and per-entity grab counts. Events with a
 * hit entity go to the global and per-entity observers first, then through panel-handle filtering,
 * and then to the scene object and to scene input, with trigger bits added where needed. After the
 * events, controllers that are selecting or scrolling are reported to external handlers, and
 * active local controllers touching nothing get no-intersection input.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.GrabbableFollowableSystem
import com.meta.spatial.toolkit.GrabbableSystem
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import java.util.concurrent.atomic.AtomicLong

/**
 * All native work goes through api, and init must run inside execute before the property setters
 * or getEventDecoratorId will call the api.
 */
class IsdkSystem(val api: IsdkSystemNativeApi = IsdkSystemNativeApi()) : SystemBase() {
  /**
   * Zero means no frame has been timed yet; execute uses this to build deltaTime.
   */
  private var lastTimeMillis: Long = 0L
  /**
   * Whether this is set also serves as the flag for whether api.init has run, through
   * isInitialized.
   */
  private lateinit var sceneObjectSystem: SceneObjectSystem
  /**
   * When false, execute returns at once, so there is no init, no tick and no input; the setter
   * also switches the default cursor system's input when that system is registered.
   */
  var active = true
    set(value) {
      field = value
      // tryFindSystem gives null when no cursor system is registered, and then only the flag is
      // stored.
      val defaultCursor: IsdkDefaultCursorSystem? =
          systemManager.tryFindSystem(IsdkDefaultCursorSystem::class)
      if (defaultCursor != null) {
        defaultCursor.enableInput(value)
      }
    }

  /** Sets the collision priority of the given panel entity. */
  fun setPanelCollisionPriority(entity: Entity, priority: Float) {
    // Goes straight to the api with the raw entity id; unlike the properties below, there is no
    // init check here.
    api.setPanelCollisionPriority(entity.id, priority)
  }

  /** When set to true, the ISDK debug tools will be enabled. */
  var debugToolsEnabled = false
    set(value) {
      field = value

      // Before init only the field is stored, and execute pushes the stored value right after
      // api.init.
      if (isInitialized()) {
        api.enableDebugTools(value)
      }
    }

  /** Scene pointer distance passed to ISDK; must be positive. */
  var scenePointerDistance: Float = 5.0f
    set(distance) {
      // Zero and negative values throw before the field is written, so the previous distance stays
      // in force.
      if (distance <= 0) {
        throw IllegalArgumentException("Scene pointer distance must be positive")
      }
      field = distance

      if (isInitialized()) {
        api.setScenePointerDistance(field)
      }
    }

  /** Enable or disable ISDK's built-in transformers. */
  var transformersEnabled = true
    set(value) {
      field = value
      if (isInitialized()) {
        api.enableTransformers(field)
      }
    }

  /**
   * Keyed by pointer-event source entity; the counts are changed in place and read to decide
   * trigger synthesis, external-handler reports and no-intersection input.
   */
  private val controllerUseCountMap: MutableMap<Entity, ControllerUseInfo> =
      mutableMapOf<Entity, ControllerUseInfo>()
  // Number of active grabs per entity; entries at zero or below are removed.
  private val grabEntityCountMap: MutableMap<Entity, Int> = mutableMapOf<Entity, Int>()
  /**
   * A plain list, so adding the same lambda twice makes it run twice per event.
   */
  private val observers: MutableList<(PointerEvent) -> Unit> = mutableListOf()
  /**
   * If any handler reports its controllers in use, execute stops before ticking for that frame.
   */
  private val externalControllerInputHandlers: MutableList<ExternalControllerInputHandler> =
      mutableListOf<ExternalControllerInputHandler>()

  // Per-Interactable observers, keyed by entity ID.
  private val interactableObserverMap: MutableMap<Long, MutableList<ObserverEntry>> =
      mutableMapOf()
  /**
   * Shared across all entities, so handle ids are unique system-wide; the first id given out is 1.
   */
  private val observerIdCounter: AtomicLong = AtomicLong(0L)

  // Cached decorator ID for "panelSegmentType" (looked up on first use).
  private var panelSegmentTypeDecoratorId: Long? = null

  // Pairs of (hit entity ID, source entity ID) whose handle hover was filtered and whose unhover
  // has not arrived yet.
  private val panelHandleHoverTracking = mutableSetOf<Pair<Long, Long>>()

  @Deprecated(
      message =
          "This method is deprecated and will be removed in a future release. Use debugToolsEnabled field instead."
  )
  fun enableDebugTools(enable: Boolean) {
    debugToolsEnabled = enable
  }

  /** Returns true if the ISDK system is initialized. */
  private fun isInitialized() = ::sceneObjectSystem.isInitialized

  override fun execute() {
    if (!active) {
      return
    }

    // First active frame only: it caches the scene object system, removes the two grab systems,
    // starts native, and then pushes the values the setters stored while native was not running.
    if (!isInitialized()) {
      sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()

      // Both systems are unregistered once, before api.init, on the same frame this system
      // initializes.
      systemManager.unregisterSystem(GrabbableSystem::class)

      systemManager.unregisterSystem(GrabbableFollowableSystem::class)

      api.init(getScene().handle)
      api.enableDebugTools(debugToolsEnabled)
      api.enableTransformers(transformersEnabled)
      api.setScenePointerDistance(scenePointerDistance)
    }

    // Avoid any input tracking calculation or panel data updates, if possible.
    if (externalControllerInputHandlers.any({ it.areControllersInUse() })) {
      // lastTimeMillis is not advanced on skipped frames, so the next full frame's deltaTime spans
      // every skipped frame.
      return
    }

    // With no data model the frame is skipped, again without advancing lastTimeMillis.
    val dataModel = EntityContext.getDataModel() ?: return

    val currentTimeMillis = System.currentTimeMillis()
    // On the first timed frame, stepping back 1 ms makes deltaTime 0.001 s instead of the whole
    // epoch time.
    if (lastTimeMillis == 0L) {
      lastTimeMillis = currentTimeMillis - 1
    }
    // Both values are in seconds; for example 1000500 ms now and 1000484 ms last gives a
    // currentTime of 1000.5 and a deltaTime of 0.016.
    val currentTime = currentTimeMillis * 0.001
    val deltaTime = (currentTimeMillis - lastTimeMillis) * 0.001
    lastTimeMillis = currentTimeMillis
    // Panel changes are pushed before tick so native hit testing in this frame sees them.
    updatePanelData()
    // A null result skips event handling, but the controller loops below still run.
    val pointerEvents = api.tick(dataModel.getHandle(), deltaTime, currentTime)
    if (pointerEvents != null) {
      for (pointerEvent in pointerEvents) {
        val controllerUseInfo =
            controllerUseCountMap.getOrDefault(pointerEvent.source, ControllerUseInfo())
        // Captured before this event's change so emitInputEvents can tell a press start (0 to 1),
        // a release (1 to 0) and a hold.
        val previousSelectCount = controllerUseInfo.selectCount
        if (pointerEvent.type == PointerEventType.Hover.id) {
          controllerUseInfo.hoverCount++
        } else if (pointerEvent.type == PointerEventType.Unhover.id) {
          controllerUseInfo.hoverCount--
        } else if (pointerEvent.type == PointerEventType.Select.id) {
          // Scroll selects are counted apart from other selects, so they never drive the
          // synthesized trigger, which only looks at selectCount.
          if (pointerEvent.semanticType == SemanticType.Scroll.id) {
            controllerUseInfo.scrollCount++
          } else {
            controllerUseInfo.selectCount++
          }
        } else if (pointerEvent.type == PointerEventType.Unselect.id) {
          if (pointerEvent.semanticType == SemanticType.Scroll.id) {
            controllerUseInfo.scrollCount--
          } else {
            controllerUseInfo.selectCount--
          }
        }

        // Store the info, which is a new one if the source had none yet.
        controllerUseCountMap.put(pointerEvent.source, controllerUseInfo)

        // Only Grab-semantic events change grab counts: Select adds one to the hit entity and
        // Unselect takes one away.
        if (pointerEvent.semanticType == SemanticType.Grab.id) {
          if (pointerEvent.type == PointerEventType.Select.id) {
            val hitEntity = pointerEvent.hitInfo.entity
            if (hitEntity != null) {
              grabEntityCountMap.put(
                  hitEntity,
                  grabEntityCountMap.getOrDefault(hitEntity, 0) + 1,
              )
            }
          } else if (pointerEvent.type == PointerEventType.Unselect.id) {
            if (pointerEvent.hitInfo.entity != null) {
              grabEntityCountMap.put(
                  pointerEvent.hitInfo.entity!!,
                  grabEntityCountMap.getOrDefault(pointerEvent.hitInfo.entity, 0) - 1,
              )
            }
          }
          // Drops entries at zero or below; for example, an Unselect with no earlier Select puts
          // -1 and the entry is removed here at once.
          grabEntityCountMap.entries.removeIf { it.value <= 0 }
        }

        // Only if there's a hit entity can we get the scene object
        if (pointerEvent.hitInfo.entity != null) {
          emitInputEvents(pointerEvent, previousSelectCount, controllerUseInfo.selectCount)
        }
      }
    }

    // Every frame, each handler gets true for every controller whose select or scroll count is
    // above zero; nothing is sent for the others.
    for (controller in controllerUseCountMap.keys) {
      val controllerUseInfo = controllerUseCountMap.getOrDefault(controller, ControllerUseInfo())
      // Tell external input handlers about controllers that are currently selecting or scrolling.
      if (controllerUseInfo.selectCount > 0 || controllerUseInfo.scrollCount > 0) {
        for (externalControllerInputHandler in externalControllerInputHandlers) {
          externalControllerInputHandler.setControllerInputResult(controller, true)
        }
      }
    }

    // Only local controllers whose isActive data is true are considered.
    val controllerQuery =
        Query.where { has(Controller.id) }.filter { isLocal() and by(Controller.isActiveData).isEqualTo(true) }

    for (activeController in controllerQuery.eval()) {
      val componentManager = requireNotNull(EntityContext.getComponentManager())
      val componentTypeId = componentManager.typeID(Controller::class)
      // Reads the Controller data into an instance borrowed from the pool; recycle hands it back.
      val controllerComponent =
          activeController.tryReadIntoComponent(
              activeController.dataModel.getOrCreatePool(Controller::class).borrow(activeController.id),
              componentTypeId,
          )
      val controllerUseInfo =
          controllerUseCountMap.getOrDefault(activeController, ControllerUseInfo())
      // Only a controller with no hover and no select gets no-intersection input; scroll count
      // plays no part here.
      if (controllerComponent != null &&
          controllerUseInfo.hoverCount == 0 &&
          controllerUseInfo.selectCount == 0) {
        getScene().onNoIntersectionInput(
            activeController,
            controllerComponent.changedButtons,
            controllerComponent.buttonState,
        )
        controllerComponent.recycle()
      }
    }
  }

  /**
   * Removes per-entity observers and handle-hover pairs where the deleted entity was the hit
   * entity.
   */
  override fun delete(entity: Entity) {
    // Clean up per-Interactable observers for deleted entities.
    interactableObserverMap.remove(entity.id)
    // Clean up panel handle hover tracking for deleted entities.
    panelHandleHoverTracking.removeAll { it.first == entity.id }
  }

  /**
   * Called by execute only when hitInfo.entity is non-null, which the !! below relies on.
   */
  private fun emitInputEvents(
      pointerEvent: PointerEvent,
      previousSelectCount: Int,
      currentSelectCount: Int,
  ) {
    // Notify external observers first, before any filtering so they get everything.
    notifyObservers(pointerEvent)

    // getNow(null) is null while the scene object's future is still pending; the event then stops
    // here, after the observers have already seen it.
    val so = sceneObjectSystem.getSceneObject(pointerEvent.hitInfo.entity!!)?.getNow(null) ?: return

    // Filter panel handle events before sending them to the scene object or the scene.
    if (shouldSkipPanelHandleEvent(pointerEvent)) {
      return
    }

    // Receives only the events that passed handle filtering.
    so.onPointerEvent(
        pointerEvent.hitInfo,
        pointerEvent.type,
        pointerEvent.source,
        pointerEvent.scrollInfo,
        pointerEvent.semanticType,
    )

    // Forward the source controller's button state to the scene as input on the hit.
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val controllerTypeId = componentManager.typeID(Controller::class)
    // The source entity's Controller data supplies the button bits forwarded with the hit.
    val controllerComponent =
        pointerEvent.source.tryReadIntoComponent(
            pointerEvent.source.dataModel.getOrCreatePool(Controller::class).borrow(pointerEvent.source.id),
            controllerTypeId,
        )
    if (controllerComponent != null) {
      var buttonState = controllerComponent.buttonState
      var changedButtons = controllerComponent.changedButtons

      // Triggers (Left / Right) are the pressable button for input.
      // If an input event came up, we need to manually pretend that a trigger was pressed
      // or released.
      if (buttonState == 0 && changedButtons == 0 && (previousSelectCount > 0 || currentSelectCount > 0)) {
        val hand = getHandForPointerEvent(pointerEvent)
        val triggerButton =
          when (hand) {
            Hand.LEFT -> ButtonBits.ButtonTriggerL
            Hand.RIGHT -> ButtonBits.ButtonTriggerR
            else -> 0
          }
        if (previousSelectCount == 0 && currentSelectCount > 0) {
          // Treat this as a button down, holding the button.
          buttonState = buttonState or triggerButton
          changedButtons = changedButtons or triggerButton
        } else if (previousSelectCount > 0 && currentSelectCount == 0) {
          // This is a button press up (ie: the finger leaves the trigger).
          changedButtons = changedButtons or triggerButton
        } else if (previousSelectCount > 0 && currentSelectCount > 0) {
          // Make it so that buttonState says it's being held and changedButtons doesn't
          // say that.
          buttonState = buttonState or triggerButton
        }
      }
      getScene().onInput(
          pointerEvent.hitInfo,
          pointerEvent.source,
          changedButtons,
          buttonState,
      )
      controllerComponent.recycle()
    }
  }

  /**
   * Register a callback that receives every emitted pointer event after hit detection is complete.
   */
  fun registerObserver(observer: (PointerEvent) -> Unit) {
    // Observers receive events in registration order, ahead of per-entity observers.
    observers.add(observer)
  }

  /** Unregister a previously registered observer callback. */
  fun unregisterObserver(observer: (PointerEvent) -> Unit) {
    // MutableList.remove drops only the first matching entry, so a lambda added twice must be
    // removed twice.
    observers.remove(observer)
  }

  /** Notify all observers with the given pointer event. */
  fun notifyObservers(event: PointerEvent) {
    // Call global observers first.
    for (observer in observers) {
      observer.invoke(event)
    }

    // Call per-Interactable observers second.
    // Note, that this doesn't just call Interactable observers based on the source. This allows
    // you to listen in on all the results that hit an individual Interactable.
    val entity = event.hitInfo.entity ?: return
    // Entities with no registered observers stop here.
    val entityObservers = interactableObserverMap[entity.id] ?: return
    for (entry in entityObservers) {
      entry.observer.invoke(event)
    }
  }

  /**
   * Register an observer for a specific Entity.
   *
   * The observer will only be called for events where hitInfo.entity matches the given Entity.
   */
  fun registerInteractableObserver(
      entity: Entity,
      observer: (PointerEvent) -> Unit,
  ): InteractableObserverHandle {
    // The handle carries both the id and the entity id, so unregistering finds the right list
    // without a search.
    val id = observerIdCounter.incrementAndGet()
    // getOrPut creates the list on the first registration for an entity.
    val observerList = interactableObserverMap.getOrPut(entity.id) { mutableListOf() }
    observerList.add(ObserverEntry(id, observer))
    return InteractableObserverHandle(id, entity.id)
  }

  /** Unregister a previously registered per-Interactable observer. */
  fun unregisterInteractableObserver(handle: InteractableObserverHandle) {
    // A stale or already removed handle does nothing; a list emptied this way stays in the map.
    val observerList = interactableObserverMap[handle.entityId] ?: return
    observerList.removeAll { it.id == handle.id }
  }

  fun registerExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    externalControllerInputHandlers.add(handler)
  }

  fun unregisterExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    // Removes every entry equal to the handler, unlike unregisterObserver, which removes one.
    externalControllerInputHandlers.removeAll { it == handler }
  }

  /** Remove all observers registered for a specific Entity. */
  fun clearInteractableObservers(entity: Entity) {
    // Any handles still held for this entity become no-ops afterwards.
    interactableObserverMap.remove(entity.id)
  }

  override fun getDependencies() = SystemDependencies()

  /**
   * LEFT is tested first, so a pointerType with both bits set, such as 3, gives LEFT.
   */
  fun getHandForPointerEvent(pointerEvent: PointerEvent): Hand? {
    val bits = pointerEvent.pointerType
    if (bits and PointerTypeBits.LEFT == PointerTypeBits.LEFT) {
      return Hand.LEFT
    } else if (bits and PointerTypeBits.RIGHT == PointerTypeBits.RIGHT) {
      return Hand.RIGHT
    } else {
      return null
    }
  }

  /**
   * Tests the flags in a fixed order, and the first full match wins; each flag is 4 shifted by the
   * behavior's ordinal.
   */
  fun getInteractionEventSourceBehavior(pointerEvent: PointerEvent): InteractionEventSourceBehavior? {
    val bits = pointerEvent.pointerType
    if (bits and PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE == PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE
    }
    else if (bits and PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE == PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE
    }
    else if (bits and PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE == PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE
    }
    else if (bits and PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE == PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE
    }
    else if (bits and PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE == PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE
    }
    return null
  }

  /**
   * Returns the decorator ID for a given decorator name
   *
   * Example: For "panelSegmentType" returns the ISDK's panel segment type id
   */
  fun getEventDecoratorId(decoratorName: String): Long {
    // Throws until execute has run its init at least once.
    if (!isInitialized()) {
      throw RuntimeException(
          "ISDK System is not initialized. Must have had execute() called at least once."
      )
    }
    return api.getEventDecoratorId(decoratorName)
  }

  /**
   * Returns the long value for a given decorator at a given event id.
   *
   * Example: For PointerEvent, given an id associated to a decorator, will give its enum value
   */
  fun getEventDecoratorValueLong(pointerEvent: PointerEvent, decoratorId: Long): Long? =
      api.getEventDecoratorValueLong(pointerEvent.eventId, decoratorId)

  // Filters ISDK Panel Handle pointer events.
  private fun shouldSkipPanelHandleEvent(pointerEvent: PointerEvent): Boolean {
    // The key pairs the hit entity with the source, so each controller's handle hover is tracked
    // on its own.
    val entity = pointerEvent.hitInfo.entity ?: return false
    val key = entity.id to pointerEvent.source.id
    val hasHandleComponent = hasPanelSegmentTypeDecorator(pointerEvent)

    when (pointerEvent.type) {
      PointerEventType.Hover.id -> {
        if (hasHandleComponent) {
          // Track this handle hover so we can block the paired unhover
          panelHandleHoverTracking.add(key)
          // A hover on a handle is suppressed and recorded, so its matching unhover can be
          // suppressed too.
          return true
        }
      }
      PointerEventType.Unhover.id -> {
        // Only block an unhover if we blocked its corresponding hover
        if (panelHandleHoverTracking.remove(key)) {
          return true
        }
      }
      else -> {
        // Always filter Select/Unselect/etc. for Handle entities
        if (hasHandleComponent || key in panelHandleHoverTracking) {
          return true
        }
      }
    }
    return false
  }

  // Checks whether the event carries a "panelSegmentType" decorator value.
  private fun hasPanelSegmentTypeDecorator(pointerEvent: PointerEvent): Boolean {
    // Looked up at most once until destroy clears it; this is only reached from execute, after
    // init.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = api.getEventDecoratorId("panelSegmentType")
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return false
    return api.getEventDecoratorValueLong(pointerEvent.eventId, decoratorId) != null
  }

  // Updates ISDK info only on panels whose Panel, dimensions, curvature or transform changed.
  private fun updatePanelData() {
    val query =
        Query.where { has(Panel.id).and(changed(Panel.id).or(changed(IsdkPanelDimensions.id)).or(changed(IsdkCurvedPanel.id)).or(changed(Transform.id))) }
    for (panelEntity in query.eval()) {
      val sceneObject = sceneObjectSystem.getSceneObject(panelEntity)
      if (sceneObject != null) {
        val so = sceneObject.getNow(null) ?: continue
        // Every changed Panel entity's scene object is cast to PanelSceneObject, which throws
        // ClassCastException for any other type.
        val panel = so as PanelSceneObject
        panel.updateIsdkComponentProperties(panelEntity)
      }
    }
  }

  /**
   * Native teardown runs only if init happened; the cached decorator id is cleared so it is looked
   * up again the next time it is needed.
   */
  override fun destroy() {
    if (isInitialized()) {
      api.destroy()
    }
    panelSegmentTypeDecoratorId = null
    super.destroy()
  }

  /**
   * One mutable instance per source, updated in place once it is stored in controllerUseCountMap.
   */
  private data class ControllerUseInfo(
      var hoverCount: Int = 0,
      var selectCount: Int = 0,
      var scrollCount: Int = 0,
  )

  /**
   * Handle for unregistering a per-Interactable observer.
   *
   * Returned by [registerInteractableObserver] and used to unregister via
   * [unregisterInteractableObserver].
   */
  data class InteractableObserverHandle(
      val id: Long,
      val entityId: Long,
  )

  /**
   * The id lets unregisterInteractableObserver remove one entry without comparing lambdas.
   */
  private data class ObserverEntry(val id: Long, val observer: (PointerEvent) -> Unit)

  private object PointerTypeBits {
    /**
     * LEFT and RIGHT sit in bits 0 and 1 of pointerType.
     */
    const val LEFT = 1
    const val RIGHT = 2
    const val CURSOR_DISABLED = 1 shl 16

    // Hover / actuate pointer type bits.
    val COLLIDER_HOVER_CONTACT_ACTUATE = 4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE.ordinal
    /**
     * Ordinal 0 gives 4 and ordinal 1 gives 8, so these flags start above the two hand bits.
     */
    val COLLIDER_HOVER_SIGNAL_ACTUATE = 4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE.ordinal
    val FAR_FIELD_HOVER_SIGNAL_ACTUATE = 4 shl InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal
    val SIGNAL_HOVER_SIGNAL_ACTUATE = 4 shl InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE.ordinal
    val IMPLICIT_HOVER_SIGNAL_ACTUATE = 4 shl InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE.ordinal
  }
}
