/*
 * Runs a spatial scene inside an Android Service. onCreate builds the feature list, loads the
 * native library, creates and initializes the SpatialInterface, and wires EntityContext lookups to
 * this service's managers. Binding or rebinding calls onResume, which fires onSceneReady once,
 * starts the FramePhaseController and marks the service resumed; unbinding only clears that flag.
 * Choreographer frames reach doFrame, which hands them to the controller, and the controller calls
 * back through the anonymous Callbacks object to tick the scene and re-post itself. onDestroy sets
 * a cancel flag that the callbacks read, stops the controller, then tears down features, systems
 * and native state.
 */
package com.meta.spatial.runtime

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.view.Choreographer
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import kotlin.reflect.KClass

/**
 * Service that hosts a spatial scene and drives its frame loop through the [Choreographer].
 */
open class VrService : Service(), Choreographer.FrameCallback, LibraryLoader {
  /** Base href for resolving relative content paths. */
  private var baseHref: String? = null
  /**
   * Set only in onDestroy; once true, both loop callbacks report false, so the controller stops
   * continuing and re-arming frames.
   */
  private var cancelScheduledFrames = false

  /**
   * spatialContext and scene capture this instance at construction, so reassigning spatial later
   * would not update them.
   */
  protected var spatial = SpatialInterface()

  protected val spatialContext = SpatialContext(this, spatial)

  /** The root scene object. */
  val scene = Scene(spatial)

  /** Manager for component instances. */
  val componentManager = ComponentManager()

  /** Manager for spatial systems. */
  val systemManager = SystemManager()

  /**
   * Starts empty, so feature calls made before onCreate find no features; onCreate replaces it
   * with the registered list.
   */
  private var featureManager = FeatureManager(emptyList())
  /**
   * The Callbacks object is the controller's only link to the service: it supplies frame rate and
   * timing, decides whether the loop goes on, and performs the tick, the commit and the
   * Choreographer posting.
   */
  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override val confirmedFrameRate: Float get() = scene.getConfirmedFrameRate()

            override val frameTiming: FrameTiming get() = spatial.getFrameTiming()

            override fun shouldContinueFrameLoop(): Boolean = !cancelScheduledFrames

            override fun shouldRearmFrameLoop(): Boolean = !cancelScheduledFrames

            // The subclass hook runs only while resumed; when the service is unbound, ticks
            // arriving here are dropped.
            override fun onSceneTick() {
              if (isResumed) {
                this@VrService.onSceneTick()
              }
            }

            override fun commit() {
              // The native tick is called whether or not the service is resumed, and it is told
              // which case applies.
              spatial.tick(isResumed)
            }

            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(this@VrService)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(this@VrService)
            }

            // Phase sync is reported as supported only when the scene's runtime is MHE.
            override fun isPhaseSyncSupported(): Boolean =
                scene.getRuntimeName() == GraphicsRuntimeName.MHE
          })
  /**
   * Called when the service is bound.
   *
   * Resumes the service and starts the rendering loop.
   *
   * @param intent The Intent used to bind to this service
   * @return The binder supplied by a feature, or the service's default binder
   */
  override fun onBind(intent: Intent): IBinder? {
    // Resuming first means onSceneReady has run and the frame loop has started before any feature
    // supplies a binder.
    onResume()
    // A binder from a feature takes precedence; null falls back to the plain default Binder.
    return featureManager.finishRuntimeOnBind(intent) ?: mBinder
  }

  /**
   * Called when the service is rebound.
   *
   * Resumes the rendering loop.
   *
   * @param intent The Intent that was passed to [onBind] for this already-bound
   *   service
   */
  override fun onRebind(intent: Intent) {
    onResume()
    featureManager.finishRuntimeOnRebind(intent)
  }

  /**
   * Register the system features to be created in [onCreate]. By default,
   * there are no system features registered.
   *
   * @see SpatialFeature
   */
  open fun registerSystemFeatures(): List<SpatialFeature> = listOf()

  /**
   * Register additional features to be created in [onCreate]. By default,
   * there are no features registered.
   *
   * @see SpatialFeature
   */
  open fun registerFeatures(): List<SpatialFeature> = listOf()

  /**
   * Overridable so that subclasses can change how native libraries are loaded; onCreate loads the
   * SDK library through this method.
   */
  override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  /**
   * Finds a feature by its class type.
   *
   * @param clazz The KClass of the feature to find
   * @return The feature instance, or null if not found
   */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    return featureManager.tryFindFeature(clazz)
  }

  /**
   * Finds a feature by its class type, throwing if not found.
   *
   * @param clazz The KClass of the feature to find
   * @return The feature instance
   */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return featureManager.findFeature(clazz)
  }

  /**
   * Finds a feature by its reified type.
   *
   * Example:
   * ```
   * val feature = tryFindFeature<MyFeature>()
   * ```
   *
   * @return The feature instance, or null if not found
   */
  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    return tryFindFeature(T::class)
  }

  /**
   * Finds a feature by its reified type, throwing if not found.
   *
   * Example:
   * ```
   * val feature = findFeature<MyFeature>()
   * ```
   *
   * @return The feature instance
   */
  inline fun <reified T : SpatialFeature> findFeature(): T {
    return findFeature(T::class)
  }

  /**
   * Called when the service is created.
   *
   * Loads the native library, initializes the spatial system, and sets up the
   * scene.
   */
  override fun onCreate() {
    logger.info { "onCreate" }
    val systemFeatures = registerSystemFeatures()
    val features = registerFeatures()
    // System features come first in the combined list, followed by the subclass's features.
    featureManager = FeatureManager(systemFeatures + features)
    featureManager.attach(this)
    // The feature manager is attached before the native library loads, and preRuntimeOnCreate runs
    // after the load but before super.onCreate and spatial.create.
    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(null)
    super.onCreate()

    // Initialize the spatial interface
    spatial.create()

    // Set up static callbacks for entity context
    EntityContext.setGetDataModel { spatial.dataModel }
    // These lambdas read fields when called, not now, so a baseHref set after onCreate is still
    // used.
    EntityContext.setGetComponentManager { componentManager }
    EntityContext.setGetSystemManager { systemManager }
    EntityContext.setGetBaseHref {
      if (baseHref != null) Uri.parse("file://$baseHref/")
      else Uri.parse("file://" + applicationContext.cacheDir.getCanonicalPath() + "/")
    }

    spatial.init(this, true, 1.0f, emptyList())

    // Associate the audio asset class to the spatial sdk interface
    SceneAudioAsset.setSpatialInterface(spatial)

    // Associate all existing systems with the scene
    systemManager.associateScene(scene)
    // Features are created after the scene is associated, so they see systems that are already
    // linked to it.
    featureManager.onCreate(componentManager, systemManager, null)
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    // Falls back to START_STICKY when no feature returns a value.
    return featureManager.onStartCommand(intent, flags, startId) ?: START_STICKY
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  /**
   * Called when the scene is ready for use.
   *
   * Override this method to perform initialization once the scene is set up but
   * before VR rendering begins. Subclasses can use this hook to access scene
   * resources and configure the initial state.
   */
  open fun onSceneReady() {
    featureManager.onSceneReady()
  }

  /**
   * Called on each scene tick while the service is resumed.
   *
   * Override this method to respond to scene ticks.
   */
  open fun onSceneTick() {}

  /**
   * Called when the VR session is ready.
   *
   * Override this method to respond to VR session initialization.
   */
  open fun onVRReady() {
    logger.info { "VR session ready" }
    featureManager.onVRReady()
  }

  /**
   * Called when the VR session is paused.
   *
   * Override this method to respond to VR session pausing.
   */
  open fun onVRPause() {
    logger.info { "VR session paused" }
    featureManager.onVRPause()
  }

  /**
   * Called when a recentering event occurs.
   *
   * Override this method to respond to recentering events.
   *
   * @param isUserInitiated True if the recentering was triggered by the user, or
   *   false if it was triggered by the system.
   */
  open fun onRecenter(isUserInitiated: Boolean) {
    logger.infoWithContext { "Recenter event" to mapOf("isUserInitiated" to isUserInitiated) }
  }

  private fun internalOnSessionStateChanged(state: Int) {
    onSessionStateChanged(SessionState.fromValue(state))
  }

  /**
   * Called when the OpenXR session state changes.
   *
   * Override this method to respond to OpenXR session state changes.
   *
   * @param state The new [SessionState].
   */
  open fun onSessionStateChanged(state: SessionState) {
    logger.infoWithContext { "OpenXR session state changed" to mapOf("state" to state.name) }
  }

  /**
   * Called when the HMD has been put on head.
   *
   * Override this method to respond to the event.
   */
  open fun onHMDMounted() {
    logger.info { "HMD mounted" }
  }

  /**
   * Called when the HMD has been taken off head.
   *
   * Override this method to respond to the event.
   */
  open fun onHMDUnmounted() {
    logger.info { "HMD unmounted" }
  }

  /**
   * Execute [runnable] on the main Android UI thread. If already on the
   * main thread, [runnable] is executed synchronously.
   */
  fun runOnMainThread(runnable: Runnable) {
    // Compares the main looper's thread with the current one; off the main thread, the runnable is
    // posted and this method returns before it runs.
    if (android.os.Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      val h = android.os.Handler(android.os.Looper.getMainLooper())
      h.post(runnable)
    }
  }

  /**
   * Internal Choreographer callback that drives the rendering loop.
   *
   * @param frameTimeNanos The time in nanoseconds when the frame started being
   *   rendered
   */
  override fun doFrame(frameTimeNanos: Long) {
    // All frame logic lives in the controller; this service only forwards the Choreographer
    // timestamp.
    phaseController.onFrame(frameTimeNanos)
  }

  /**
   * Called when the service is unbound.
   *
   * Pauses the rendering loop.
   *
   * @param intent The Intent that was used to bind to this service
   * @return true if you would like to have the service's [onRebind] method later
   *   called when new clients bind to it, false otherwise
   */
  override fun onUnbind(intent: Intent): Boolean {
    logger.info { "onUnbind" }
    // Only the resumed flag changes; the frame loop is not stopped here, so ticks continue with
    // scene callbacks suppressed until a rebind.
    isResumed = false
    val superVal = super.onUnbind(intent)
    // A feature's answer overrides the default from super.
    return featureManager.finishRuntimeOnUnbind(intent) ?: superVal
  }

  /**
   * Called when the service is destroyed.
   *
   * Cleans up resources and destroys the spatial interface.
   */
  override fun onDestroy() {
    logger.info { "onDestroy" }
    // Set before stopping the controller, so any frame callback still pending sees the loop as
    // cancelled.
    cancelScheduledFrames = true
    phaseController.stop()
    featureManager.onDestroy()
    // Teardown runs from features to systems to the native interface, the reverse of the order in
    // onCreate.
    systemManager.destroy()
    spatial.destroy()
    dataModel.destroy()
    super.onDestroy()
  }

  /**
   * Sets the base URI for resolving relative content paths.
   *
   * @param baseHref Base URI string for content resolution
   */
  open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  /** The data model for the scene. */
  val dataModel: DataModel
    get() = spatial.dataModel

  fun getSceneObject() = scene

  /**
   * Makes onSceneReady fire once per service instance, however many times the service is bound or
   * rebound.
   */
  private var hasReadied = false
  /**
   * Read by the tick callbacks; true from onResume until onUnbind.
   */
  private var isResumed = false

  private fun onResume() {
    logger.infoWithContext { "onResume" to mapOf("hasReadied" to hasReadied) }
    if (!hasReadied) {
      onSceneReady()
      hasReadied = true
    }
    // The loop is started before isResumed is set, and the callbacks check the flag on every
    // frame.
    scheduleFrame()
    isResumed = true
    featureManager.onResume()

    // Systems are sorted after features resume, so systems added during resume are included in the
    // order.
    systemManager.sortSystems()
  }

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrService")
    private const val TAG = "VrService[j]"
  }

  /**
   * A plain Binder with no interface, returned when no feature provides one.
   */
  private val mBinder: IBinder = Binder()
}
