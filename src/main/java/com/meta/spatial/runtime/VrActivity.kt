/*
 * Runs an Android activity that hosts a native spatial runtime through SpatialInterface. onCreate
 * loads the native library, builds the feature list, creates and initializes the runtime and wires
 * the EntityContext lookups; onResume readies the scene once and starts a Choreographer frame loop
 * that FramePhaseController drives. Each frame the controller calls back here to run onSceneTick
 * and commit spatial.tick, and it keeps re-arming only while the activity is resumed, the VR
 * session is active, or a short grace period after a VR pause. The lifecycle flags isResumed,
 * isVrActive and isDestroyed are shared between the lifecycle callbacks and the frame loop, and
 * destroyVrResources tears everything down once, from whichever of onPause, onStop or onDestroy
 * reaches it first. Game controller events are routed to per-device handlers, and dump merges
 * Kotlin and native introspection registries for diagnostic output.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.hardware.input.InputManager.InputDeviceListener
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.introspection.DumpFormatter
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.NativeIntrospectionRegistry
import com.meta.spatial.introspection.NodeMetadata
import com.meta.spatial.introspection.Value
import java.io.FileDescriptor
import java.io.PrintWriter
import kotlin.reflect.KClass

/**
 * Base activity for building spatial/VR applications using the Meta Spatial SDK.
 *
 * Handles lifecycle management.
 *
 * Subclasses can override [onSceneReady] to initialize 3D content
 * once the scene is ready, and use [onVRReady] for VR-specific setup.
 *
 * ## Lifecycle Flow
 * 1. [onCreate] - Native runtime initialization, dependency resolution
 * 2. [onSceneReady] - Scene graph ready for 3D content
 * 3. [onPostResume] - Final Android initialization, system sort
 * 4. [onVRReady] - VR session active, immersive mode
 * 5. [onVRPause] - VR session paused, exiting immersive mode
 * 6. [onDestroy] - Comprehensive cleanup, resource deallocation
 */
open class VrActivity() : Activity(), Choreographer.FrameCallback, LibraryLoader {
  companion object {
    private const val TAG = "VrActivity[j]"
    /**
     * Every log call in this class first checks isLoggable for this category, so the map arguments
     * are only built when that level is enabled.
     */
    private val logger: SpatialLogger.ScopedLogger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrActivity")

    /**
     * Grace period in milliseconds after onVRPause. During it the frame loop keeps re-arming even
     * when the activity is neither resumed nor VR-active; shouldRearmFrameLoop compares it against
     * vrPauseTime.
     */
    private const val TIME_TO_ALLOW_OPENXR_TO_SETTLE = 1000L
  }

  /**
   * Set after the first onSceneReady call, so later resumes of the same instance skip scene
   * readying.
   */
  private var hasReadied: Boolean = false

  /**
   * Directory used by the base URI supplier installed in onCreate, with null falling back to the
   * app cache directory. The supplier reads this field on each lookup, so calling setBaseHref
   * after onCreate still changes later results.
   */
  private var baseHref: String? = null
  /**
   * True between onVRReady and onVRPause, and keeps the frame loop re-arming even while the
   * activity is paused.
   */
  private var isVrActive = false
  /**
   * Wall-clock time of the last onVRPause. It stays 0 until the first pause, and with that value
   * the elapsed time is far beyond the grace period, so the grace check is false.
   */
  private var vrPauseTime = 0L
  /**
   * Set in onResume and cleared in onPause; it gates onSceneTick and is passed to spatial.tick on
   * every frame.
   */
  private var isResumed = false
  /**
   * Set once by destroyVrResources and never cleared. It ends the frame loop and suppresses later
   * feature lifecycle calls.
   */
  private var isDestroyed = false
  protected var spatial: SpatialInterface = SpatialInterface()
  /**
   * spatialContext and scene are both built from the spatial instance that exists at construction
   * time.
   */
  val spatialContext: SpatialContext = SpatialContext(this, spatial)
  val scene: Scene = Scene(spatial)
  val componentManager: ComponentManager = ComponentManager()
  val systemManager: SystemManager = SystemManager()
  /**
   * Holds no features until onCreate replaces it with the registered list, so feature lookups made
   * before onCreate find nothing.
   */
  private var featureManager = FeatureManager(listOf())
  /**
   * Last state seen by onSessionStateChanged, used to detect transitions into and out of FOCUSED.
   */
  private var lastSessionState = SessionState.UNKNOWN

  // Handles resources related to the Choreographer frame scheduling
  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override val frameTiming: FrameTiming get() = spatial.getFrameTiming()
            override val confirmedFrameRate: Float get() = scene.getConfirmedFrameRate()

            override fun shouldContinueFrameLoop(): Boolean {
              // Returning false stop future doFrame callbacks from the Choreographer (ie. finished)
              return !(isFinishing || isDestroyed)
            }

            // Example: with isResumed and isVrActive both false, vrPauseTime at 10_000 and the
            // current time at 10_600, the elapsed 600 ms is under 1000, so the loop re-arms; at
            // 11_200 it no longer does.
            override fun shouldRearmFrameLoop(): Boolean {
              // The gating criteria for whether we can re-arm the Choreographer for the next frame!
              return (isResumed || isVrActive) ||
                  (System.currentTimeMillis() - vrPauseTime) < TIME_TO_ALLOW_OPENXR_TO_SETTLE
            }

            // Runs the subclass tick only while resumed, inside a trace section that is closed
            // even if the subclass throws.
            override fun onSceneTick() {
              if (isResumed) {
                TraceUtils.beginSection("onSceneTick")
                try {
                  this@VrActivity.onSceneTick()
                } finally {
                  TraceUtils.endSection()
                }
              }
            }

            override fun commit() {
              // Ticks the native runtime on every frame the controller commits, including frames
              // during the grace period or a VR session while paused, which pass false.
              spatial.tick(isResumed)
            }

            override fun postChoreographerFrame() {
              // Registers this activity's doFrame for the next display frame;
              // removeChoreographerFrame below cancels such a pending registration.
              Choreographer.getInstance().postFrameCallback(this@VrActivity)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(this@VrActivity)
            }

            // Phase sync is reported as supported only when the scene's runtime name is MHE.
            override fun isPhaseSyncSupported(): Boolean {
              return scene.getRuntimeName() == GraphicsRuntimeName.MHE
            }
          })

  /**
   * Returns the main [Scene] instance for accessing the 3D scene graph.
   *
   * The scene contains all 3D entities, volumes, and geometry for spatial rendering.
   *
   * @return The [Scene] instance
   */
  val sceneObject: Scene
    get() = scene

  /**
   * Resolved through spatial on every access rather than cached.
   */
  val dataModel: DataModel
    get() = spatial.dataModel

  /**
   * Extensions returned here are concatenated with each feature's own list and passed to
   * spatial.init in onCreate.
   */
  open fun registerRequiredOpenXRExtensions(): List<String> {
    return emptyList()
  }

  /**
   * Chooses whether audio focus follows activity resume and pause (the default) or OpenXR FOCUSED
   * transitions. It is called again on each relevant callback rather than cached.
   */
  open fun audioPauseMode(): AudioPauseMode {
    return AudioPauseMode.ACTIVITY_FOCUS
  }

  /**
   * System features come first, then registerFeatures, in the single list handed to FeatureManager
   * in onCreate; both methods are called once, there.
   */
  open fun registerSystemFeatures(): List<SpatialFeature> {
    return listOf()
  }

  open fun registerFeatures(): List<SpatialFeature> {
    return listOf()
  }

  /**
   * Returns null when no matching feature is registered, whereas findFeature declares that it
   * throws.
   */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    return featureManager.tryFindFeature(clazz)
  }

  @Throws(Exception::class)
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return featureManager.findFeature(clazz)
  }

  /**
   * The reified overloads resolve the KClass of T at the call site and forward to the KClass
   * versions.
   */
  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    return tryFindFeature(T::class)
  }

  @Throws(Exception::class)
  inline fun <reified T : SpatialFeature> findFeature(): T {
    return findFeature(T::class)
  }

  // controller ids from controller manager, this allows us to find which devices that we should be
  // registering with
  val gameControllerDeviceIds: MutableSet<Int> = mutableSetOf()

  private var inputManager: InputManager? = null
  private var inputDeviceListener: InputDeviceListener? = null

  /**
   * Per-device event handler installed by pinGameController. Each call passes either a MotionEvent
   * or a KeyEvent, with the other argument null.
   */
  private val pinnedControllers: MutableMap<Int, (MotionEvent?, KeyEvent?) -> Unit> =
      mutableMapOf()

  /**
   * Fetches InputManager and registers a listener that keeps gameControllerDeviceIds in step with
   * gamepad and joystick devices; onCreate calls this.
   */
  private fun registerGameControllerManagement() {
    inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager?

    inputDeviceListener =
        object : InputDeviceListener {
          override fun onInputDeviceAdded(deviceId: Int) {
            // getDevice can return null for an id that is already gone, and such ids are skipped.
            // Matching uses full-mask equality, so a device qualifies only if every bit of
            // SOURCE_GAMEPAD, or every bit of SOURCE_JOYSTICK, is set in its sources.
            val device = InputDevice.getDevice(deviceId)

            // we only care about gameControllers that can accept joysticks and other events
            if (device != null &&
                ((device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                        InputDevice.SOURCE_JOYSTICK)) {
              if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
                SpatialLogger.log(
                    SpatialLogger.Level.DEBUG,
                    logger.category,
                    logger.scopeName,
                    "Game controller connected",
                    mapOf("deviceId" to deviceId, "action" to "added"),
                )
              }
              gameControllerDeviceIds.add(deviceId)
            }
          }

          override fun onInputDeviceChanged(deviceId: Int) {
            // Removing first and re-adding only when the device still qualifies drops devices
            // whose sources no longer include a gamepad or joystick.
            gameControllerDeviceIds.remove(deviceId)
            val device = InputDevice.getDevice(deviceId)

            // we only care about gameControllers that can accept joysticks and other events
            if (device != null &&
                ((device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                        InputDevice.SOURCE_JOYSTICK)) {
              if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
                SpatialLogger.log(
                    SpatialLogger.Level.DEBUG,
                    logger.category,
                    logger.scopeName,
                    "Game controller changed",
                    mapOf("deviceId" to deviceId, "action" to "changed"),
                )
              }
              gameControllerDeviceIds.add(deviceId)
            }
          }

          override fun onInputDeviceRemoved(deviceId: Int) {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.DEBUG,
                  logger.category,
                  logger.scopeName,
                  "Game controller disconnected",
                  mapOf("deviceId" to deviceId, "action" to "removed"),
              )
            }

            // Only the id set is updated here. Any handler for this id in pinnedControllers stays
            // until unpinGameController is called.
            gameControllerDeviceIds.remove(deviceId)
          }
        }
    // Without an InputManager no listener is registered and gameControllerDeviceIds stays empty,
    // so both dispatch overrides return false for every event.
    if (inputManager == null || inputDeviceListener == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "InputManager unavailable - game controller input will not work",
            emptyMap(),
        )
      }
    } else {
      // A null Handler makes callbacks arrive on the calling thread's looper, which is the main
      // thread because onCreate calls this method.
      inputManager?.registerInputDeviceListener(inputDeviceListener, null)
    }
  }

  /**
   * Read once, in onCreate, and passed to spatial.init.
   */
  open fun useVolumes(): Boolean {
    return false
  }

  /**
   * Only suggestRenderSizeScale from the returned configuration is used, in onCreate.
   */
  open fun renderConfiguration(): RenderConfiguration {
    return RenderConfiguration()
  }

  /**
   * Called when the activity is first created.
   *
   *
   * Subclasses should call [super.onCreate] first, then perform any
   * activity-specific initialization. The native OpenXR runtime will be initialized
   * after the super method completes.
   *
   * @param savedInstanceState Bundle containing the activity's previously saved state, or null
   * if this is a fresh creation
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SpatialIdsBootstrap.installIfPresent(this)

    // Start app initialization and track from creation to first frame
    SpatialLogger.execStart("ACTIVITY_CREATE",
        mapOf("activity" to javaClass.simpleName)
    )

    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onCreate started",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }

    // Falls back to "unknown" when the manifest meta-data is missing or the package lookup fails;
    // the value only feeds the log line below.
    var sdkVersion = "unknown"
    try {
      val appInfo =
          packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
      // metaData is null when the application declares no meta-data at all, and the safe call
      // treats that like a missing key.
      val manifestSdkVersion = appInfo.metaData?.getString("com.meta.spatial.SDK_VERSION")
      if (manifestSdkVersion != null) {
        sdkVersion = manifestSdkVersion
      } else {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              logger.category,
              logger.scopeName,
              "SDK version meta-data not found in merged manifest",
              emptyMap(),
          )
        }
      }
    } catch (e: PackageManager.NameNotFoundException) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to read application info for SDK version",
            mapOf("packageName" to packageName) +
                mapOf(
                    "exception" to e::class.simpleName,
                    "exceptionMessage" to e.message,
                    "stackTrace" to Log.getStackTraceString(e),
                ),
        )
      }
    }
    Log.i(TAG, "Spatial SDK Version: $sdkVersion")

    // Features are constructed and attached before the native library loads and before
    // super.onCreate, so preRuntimeOnCreate runs before the runtime is created.
    featureManager =
        FeatureManager(registerSystemFeatures() + registerFeatures())
    featureManager.attach(this)
    // Goes through the overridable loadLibrary, so a subclass can change how the library is
    // loaded.
    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(savedInstanceState)
    super.onCreate(savedInstanceState)

    // The process guard is acquired here. It is released either by destroyVrResources or by the
    // catch below if any setup step throws, and the exception is rethrown unchanged.
    VrActivityProcessGuard.acquire(this)
    try {
      registerGameControllerManagement()

      // spatial.create runs before spatial.init. The EntityContext suppliers below are lambdas
      // evaluated on each call, so they see the data model and baseHref as they are at lookup
      // time.
      spatial.create()

      EntityContext.setGetDataModel { spatial.dataModel }
      EntityContext.setGetComponentManager { componentManager }
      EntityContext.setGetSystemManager { systemManager }
      EntityContext.setGetBaseHref {
        if (this.baseHref != null) {
          return@setGetBaseHref Uri.parse("file://${this.baseHref}/")
        } else {
          return@setGetBaseHref Uri.parse("file://${applicationContext.cacheDir.canonicalPath}/")
        }
      }
      // The activity's own extensions come first, followed by every feature's list in feature
      // order, with duplicates kept.
      val requiredOpenXRExtensions =
          registerRequiredOpenXRExtensions() +
              featureManager.features.flatMap { it.registerRequiredOpenXRExtensions() }
      spatial.init(this, useVolumes(), renderConfiguration().suggestRenderSizeScale, requiredOpenXRExtensions)
      SceneAudioAsset.setSpatialInterface(spatial)

      // Associate the scene with the SystemManager to make Scene queryable in Systems
      systemManager.associateScene(scene)

      // Call onCreate on all registered features before readying the scene
      featureManager.onCreate(componentManager, systemManager, savedInstanceState)
    } catch (e: Throwable) {
      VrActivityProcessGuard.release(this)
      throw e
    }
  }

  /**
   * Posts the first frame callback to the Choreographer.
   *
   *
   * This starts the continuous frame loop that will drive the scene update and
   * rendering synchronization. The Choreographer ensures frame callbacks are
   * temporally aligned with the display refresh cycle.
   *
   *
   */
  private fun scheduleFrame() {
    phaseController.start()
  }

  /**
   * Called when the activity becomes visible to the user.
   *
   *
   * At this point, the activity is being made visible on screen but may not yet
   * have focus. Subclasses should ensure the feature lifecycle is notified.
   */
  override fun onStart() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onStart",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
          ),
      )
    }
    super.onStart()
    featureManager.onStart()
  }

  /**
   * Called when the activity will start interacting with the user.
   *
   *
   * At this point, the activity is at the top of the activity stack and has focus.
   * Input events will be directed to this activity.
   *
   * @see onSceneReady() for one-time scene initialization (called on first resume)
   * @see scheduleFrame() for frame loop startup logic
   */
  override fun onResume() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onResume",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "hasReadied" to hasReadied,
          ),
      )
    }

    super.onResume()
    // The first onResume runs onSceneReady after super.onResume but before isResumed is set, and
    // before the frame loop is first scheduled, so onSceneTick cannot run during scene setup.
    if (!hasReadied) {
      // Begin scene readying
      onSceneReady()
      hasReadied = true
    }
    isResumed = true
    // Under ACTIVITY_FOCUS, audio focus is gained here and dropped again in onPause.
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(true)
    }
    // Features are resumed before the frame loop is scheduled. scheduleFrame runs on every resume
    // and leaves restarting to FramePhaseController.
    featureManager.onResume()

    // Begin frame loop
    scheduleFrame()
  }

  override fun loadLibrary(name: String) {
    // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found. Thrown from
    // onCreate, that aborts setup before the process guard is acquired.
    System.loadLibrary(name)
  }

  /**
   * Called after [.onResume] and shortly after [.onSceneReady].
   *
   *
   * This is a good place to perform Android-level initialization that depends
   * on the activity being fully resumed, such as sorting the registered systems.
   *
   *
   * **Lifecycle Order:**
   *
   *  1. [.onCreate]
   *  1. [.onResume]
   *  1. [.onSceneReady]
   *  1. onPostResume (this method)
   * 
   *
   * @see onSceneReady
   */
  override fun onPostResume() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onPostResume",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
    super.onPostResume()
    // Sorting runs on every onPostResume, after features and onSceneReady have had the chance to
    // register systems. The ACTIVITY_CREATE execFinish below is also reached on every later
    // resume, while its execStart runs once per onCreate.
    systemManager.sortSystems()

    // End app initialization - marks when the activity is ready for interaction
    SpatialLogger.execFinish("ACTIVITY_CREATE",
        mapOf("activity" to javaClass.simpleName),
    )
  }

  /**
   * Called once the scene graph is ready for adding 3D content.
   *
   *
   * Override this method to perform initial scene setup such as:
   *
   *
   *  - Loading 3D models and assets
   *  - Creating initial entities and components
   *  - Setting up the scene hierarchy
   *  - Registering systems
   * 
   *
   * This method is called after [.onResume] and before [.onPostResume].
   *
   * @see getSceneObject for accessing the scene to add content
   */
  open fun onSceneReady() {
    // An override that does not call super skips featureManager.onSceneReady and this SCENE_READY
    // timing.
    SpatialLogger.execStart("SCENE_READY",
        mapOf("activity" to javaClass.simpleName)
    )
    featureManager.onSceneReady()
    SpatialLogger.execFinish("SCENE_READY",
        mapOf("activity" to javaClass.simpleName)
    )
  }

  /**
   * Per-frame hook called from the frame loop only while resumed; the default does nothing.
   */
  open fun onSceneTick() {}

  /**
   * Called when the VR session is active and ready for immersive VR experiences.
   *
   *
   * This indicates the XR runtime has successfully started a session and the
   * user is now in immersive VR mode. At this point:
   *
   *
   *  - Rendering is being synchronized with the HMD refresh rate
   *  - Head tracking and controller input are active
   *  - The user is in full immersive VR
   * 
   *
   * Override this method to perform VR-specific initialization such as:
   *
   *
   *  - Enabling VR-specific features
   *  - Initializing input bindings
   *  - Starting VR-specific systems
   * 
   *
   * @see onVRPause
   */
  open fun onVRReady() {
    // Setting isVrActive lets the frame loop keep re-arming for the whole VR session, even while
    // the activity is paused. Overrides must call super to keep this flag and the feature
    // notifications.
    isVrActive = true
    SpatialLogger.execFinish("VR_READY",
        mapOf("activity" to javaClass.simpleName)
    )

    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "VR session ready - entering immersive mode",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
    featureManager.onVRReady()
  }

  /**
   * Called when the VR session is being paused.
   *
   *
   * This indicates the XR runtime is exiting immersive mode - typically when
   * the app loses focus or the user exits to the system menu. VR-specific
   * features should be suspended.
   *
   * @see onVRReady
   */
  open fun onVRPause() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "VR session paused - exiting immersive mode",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
    // Features are notified before the pause time is recorded and the VR flag cleared. The grace
    // period counts from the vrPauseTime set here.
    featureManager.onVRPause()
    vrPauseTime = System.currentTimeMillis()
    isVrActive = false
  }

  /**
   * Called when the HMD recenter event is triggered.
   */
  open fun onRecenter(isUserInitiated: Boolean) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Recenter event",
          mapOf(
              "activity" to javaClass.simpleName,
              "isUserInitiated" to isUserInitiated,
              "isFinishing" to isFinishing,
          ),
      )
    }
  }

  @DoNotStrip
  open fun internalOnSessionStateChanged(stateValue: Int) {
    // Converts the raw integer with SessionState.fromValue and forwards it to the overridable
    // onSessionStateChanged; DoNotStrip keeps this method under its name.
    val state = SessionState.fromValue(stateValue)
    onSessionStateChanged(state)
  }

  /**
   * Called when the OpenXR session state changes.
   *
   *
   * This is a low-level callback for session state transitions. Most applications
   * should use [.onVRReady] and [.onVRPause] instead, which are called
   * at the appropriate times in the session lifecycle.
   *
   *
   * @param state The new session state
   * @see onVRReady
   *
   * @see onVRPause
   */
  open fun onSessionStateChanged(state: SessionState) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "OpenXR session state changed",
          mapOf(
              "newState" to state.name,
              "previousState" to lastSessionState.name,
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
    // Only edges into or out of FOCUSED change audio. For example, UNKNOWN to FOCUSED sets focus
    // true, FOCUSED to any other state sets it false, and a change between two non-FOCUSED states
    // does nothing.
    if (audioPauseMode() == AudioPauseMode.OPENXR_FOCUS) {
      val wasFocused = lastSessionState == SessionState.FOCUSED
      val isFocused = state == SessionState.FOCUSED
      if (wasFocused && !isFocused) {
        scene.setAudioFocused(false)
      } else if (!wasFocused && isFocused) {
        scene.setAudioFocused(true)
      }
    }

    // Updated whatever the audio mode, so the FOCUSED comparison always uses the state actually
    // seen last.
    lastSessionState = state
  }

  /**
   * Called when the HMD is mounted by the user.
   *
   *
   * This indicates the user is wearing the VR headset. Override this to pause
   * non-VR content or menus when the user is wearing the headset but still
   * in the 2D view.
   */
  open fun onHMDMounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "HMD mounted - user wearing headset",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
  }

  /**
   * Called when the HMD is unmounted by the user.
   *
   *
   * This indicates the user has removed the VR headset. Override this
   * to pause gameplay or show "please put on headset" messaging.
   */
  open fun onHMDUnmounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "HMD unmounted - user removed headset",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
  }

  /**
   * Executes a [Runnable] on the main UI thread.
   *
   *
   * If already on the main thread, the runnable executes immediately.
   * Otherwise, it's posted to the main thread's message queue.
   *
   *
   * This is useful when initiating I/O or scene modifications from background
   * threads that need to be safely executed on the main thread.
   *
   * @param runnable The [Runnable] to execute
   */
  fun runOnMainThread(runnable: Runnable) {
    // Compares thread identity. A call from the main thread runs synchronously, while a call from
    // any other thread queues the runnable and returns before it runs.
    if (Looper.getMainLooper().getThread() === Thread.currentThread()) {
      runnable.run()
    } else {
      // A new Handler is created for each call; runnables posted this way run in posting order on
      // the main looper.
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  /**
   * Choreographer callback invoked on each display frame.
   *
   * @param frameTimeNanos The frame time in nanoseconds
   */
  override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      // All pacing, ticking and re-arming decisions are delegated to the phase controller through
      // the Callbacks object defined above.
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  open fun onSpatialShutdown() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Spatial shutdown initiated",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }
  }

  /**
   * The order is: stop frames, run the shutdown hooks, destroy systems, then the native runtime
   * and the data model. The try/finally releases the process guard even if native teardown throws.
   */
  private fun destroyVrResources() {
    // Make deallocation idempotent
    if (!isDestroyed) {
      // Set before any teardown step, so a later call, or a call after a throw partway through,
      // never repeats the teardown.
      isDestroyed = true
      if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.INFO,
            logger.category,
            logger.scopeName,
            "Destroying VR resources",
            mapOf(
                "activity" to javaClass.simpleName,
                "isFinishing" to isFinishing,
            ),
        )
      }

      // The frame loop is stopped first, so doFrame does not tick a runtime that is being torn
      // down.
      phaseController.stop()
      inputDeviceListener?.let { inputManager?.unregisterInputDeviceListener(it) }

      // Call onSpatialShutdown on all registered features
      onSpatialShutdown()
      featureManager.onSpatialShutdown()

      // Shut down the SystemManager
      systemManager.destroy()

      try {
        // Clean up native resources
        spatial.destroy()

        // Deallocate global references owned by the DataModel
        if (spatial.isDataModelInitialized()) dataModel.destroy()
      } finally {
        VrActivityProcessGuard.release(this@VrActivity)
      }
    }
  }

  /**
   * Called when the activity loses focus.
   *
   *
   * This does NOT mean the activity is being destroyed - the user might switch
   * to another app and return. Use [isFinishing] to check if the activity
   * is being permanently destroyed.
   *
   * @see isFinishing
   */
  override fun onPause() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onPause",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
              "audioPauseMode" to audioPauseMode().name,
          ),
      )
    }

    super.onPause()
    // Clearing isResumed stops onSceneTick at once, but the frame loop may keep running while VR
    // is active or within the grace period.
    isResumed = false
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(false)
    }
    // Skipped once resources are torn down, so features never see a pause after shutdown.
    if (!isDestroyed) {
      featureManager.onPauseActivity()
    }

    // When finishing, teardown starts here instead of waiting for onDestroy; onStop and onDestroy
    // then find isDestroyed already set.
    if (isFinishing) {
      // Clean up all VR resources
      destroyVrResources()
    }
  }

  /**
   * Called when the activity is no longer visible to the user.
   *
   *
   * This happens when the activity is completely hidden (e.g., another
   * activity covers it).
   */
  override fun onStop() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onStop",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          ),
      )
    }

    super.onStop()
    if (!isDestroyed) {
      featureManager.onStopActivity()
    }

    // Early cleanup on stop when finishing
    if (isFinishing) {
      destroyVrResources()
    }
  }

  /**
   * Called when the activity is being destroyed.
   *
   *
   * This is the final lifecycle callback. If [isFinishing] returns true,
   * the activity is being destroyed permanently. If false, the system is
   * destroying it temporarily (e.g., configuration change) and will recreate it.
   *
   *
   * **Important:** The resource cleanup usually already happens in [.onPause]
   * and [.onStop] when [isFinishing] is true.
   *
   *
   * @see isFinishing
   */
  override fun onDestroy() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onDestroy",
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "wasDestroyed" to isDestroyed,
          ),
      )
    }

    // Safety net: if not already destroyed, do it now
    if (!isDestroyed) {
        // Features get onDestroy only when no earlier teardown ran. If onPause or onStop already
        // destroyed resources while finishing, this call is skipped.
        featureManager.onDestroy()
    }

    // Always called. The isDestroyed check inside makes it a no-op after an earlier teardown, and
    // otherwise it tears down here even when the activity is not finishing, such as on a
    // configuration change.
    destroyVrResources()
    super.onDestroy()
  }

  public override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    // Events from known controller ids are consumed, returning true, even when no handler is
    // pinned for that id; events from other devices return false here.
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(event, null)
      return true
    } else {
      return false
    }
  }

  public override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // filter on controller events
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(null, event)
      return true
    } else {
      return false
    }
  }

  public fun pinGameController(deviceId: Int, func: (MotionEvent?, KeyEvent?) -> Unit) {
    // Ignored for ids not currently in gameControllerDeviceIds; pinning the same id again replaces
    // the previous handler.
    if (deviceId in gameControllerDeviceIds) {
      pinnedControllers[deviceId] = func
    }
  }

  public fun unpinGameController(deviceId: Int) {
    pinnedControllers.remove(deviceId)
  }

  /**
   * Set the base href for resolving relative asset paths.
   *
   * This allows assets to be loaded from a specific directory when using relative paths.
   *
   * @param baseHref The base directory path for asset loading
   */
  public open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  /**
   * Answers Activity.dump requests. The arguments pick a mode and a path prefix, then Kotlin and
   * native introspection data are merged and formatted. Example: args --json /scene give mode json
   * and prefix /scene; a later --list overrides --json, the last argument starting with / wins,
   * and other arguments are ignored.
   */
  override fun dump(prefix: String, fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
    super.dump(prefix, fd, writer, args)
    var mode = "text"
    var pathPrefix = "/"
    if (args != null) {
      for (arg in args) {
        if (arg == "--json") {
          mode = "json"
          continue
        }
        if (arg == "--list") {
          mode = "list"
          continue
        }
        if (arg.startsWith("/")) {
          pathPrefix = arg
        }
      }
    }
    writer.println("${prefix}[Aether Introspection] prefix=$pathPrefix mode=$mode")
    val snapshot: Map<String, Value>
    val metadata: List<NodeMetadata>
    // List mode skips the value snapshot and gathers only metadata; the other modes gather both.
    if (mode == "list") {
      snapshot = emptyMap()
      metadata = mergedMetadata(pathPrefix, writer, prefix)
    } else {
      snapshot = mergedSnapshot(pathPrefix, writer, prefix)
      metadata = mergedMetadata(pathPrefix, writer, prefix)
    }
    if (mode == "json") {
      writer.println(DumpFormatter.formatJson(snapshot, metadata))
    } else if (mode == "list") {
      writer.println(DumpFormatter.formatListing(metadata))
    } else {
      writer.println(DumpFormatter.formatText(snapshot, metadata))
    }
  }

  // Combines Kotlin and native introspection values; Kotlin entries take precedence.
  private fun mergedSnapshot(pathPrefix: String, writer: PrintWriter, prefix: String): Map<String, Value> {
    // LinkedHashMap keeps the Kotlin entries first, then the native-only entries in the order the
    // native call returned them.
    val merged = LinkedHashMap<String, Value>()
    merged.putAll(IntrospectionRegistry.snapshot(pathPrefix))
    val nativeEncoded =
        try {
          // If the native method is not linked, only the Kotlin values are returned, with no
          // warning printed.
          NativeIntrospectionRegistry.nativeSnapshot(pathPrefix)
        } catch (e: UnsatisfiedLinkError) {
          return merged
        }
    for (encoded in nativeEncoded) {
      // Entries that fail to decode are skipped silently. Example: Kotlin has /a and native has /a
      // and /b; the result keeps the Kotlin /a, adds /b, and prints one warning for /a.
      val decoded = NativeIntrospectionRegistry.decodeValue(encoded) ?: continue
      val (path, value) = decoded
      if (merged.containsKey(path)) {
        writer.println(
            "${prefix}[Aether Introspection] WARNING: path '$path' registered in both Kotlin and C++ registries; Kotlin value wins.")
      } else {
        merged[path] = value
      }
    }
    return merged
  }

  // Combines Kotlin and native introspection metadata; Kotlin entries take precedence.
  private fun mergedMetadata(pathPrefix: String, writer: PrintWriter, prefix: String): List<NodeMetadata> {
    // Uses the same precedence as mergedSnapshot, keyed on NodeMetadata.path. If the Kotlin list
    // repeats a path, the last entry's value is kept at the first entry's position.
    val merged = LinkedHashMap<String, NodeMetadata>()
    for (md in IntrospectionRegistry.list(pathPrefix)) {
      merged[md.path] = md
    }
    val nativeEncoded =
        try {
          NativeIntrospectionRegistry.nativeList(pathPrefix)
        } catch (e: UnsatisfiedLinkError) {
          return merged.values.toList()
        }
    for (encoded in nativeEncoded) {
      val md = NativeIntrospectionRegistry.decodeMetadata(encoded) ?: continue
      if (merged.containsKey(md.path)) {
        writer.println(
            "${prefix}[Aether Introspection] WARNING: path '${md.path}' registered in both Kotlin and C++ registries; Kotlin metadata wins.")
      } else {
        merged[md.path] = md
      }
    }
    return merged.values.toList()
  }
}
