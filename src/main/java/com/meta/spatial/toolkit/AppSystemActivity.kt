/*
 * Runs a VR activity whose per-frame scene tick drives the system manager, and wires the toolkit
 * into it when the activity is created. During onCreate it publishes itself through a weak
 * reference as the current activity, then turns each registration from registerPanels into a panel
 * creator stored in PanelCreationSystem. It also links the TransformParent attribute, applies the
 * secure-layer flag from application meta-data and sets a sustained performance level. Test
 * receivers added by registerTestingIntentReceivers are kept in registeredReceivers so that
 * onDestroy can unregister them before the superclass is torn down.
 */
package com.meta.spatial.toolkit

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import com.meta.spatial.core.PerformanceLevel
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.VrActivity
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

/**
 * Basic vr activity supporting the SystemManager. Automatically updates SystemManager on
 * `onSceneTick()`.
 */
open class AppSystemActivity :
  AppSystemCommon,
  VrActivity() {

  /**
   * Reassigned to a new list on each +=, and empty unless registerTestingIntentReceivers has run;
   * onDestroy unregisters every entry.
   */
  var registeredReceivers = listOf<BroadcastReceiver>()
  /**
   * Keyed by registrationId, so a second registration with the same id replaces the first here and
   * in PanelCreationSystem.
   */
  val panelRegistrations: HashMap<Int, PanelRegistration> = HashMap()
  /**
   * Looked up on every read from the ToolkitFeature that registerSystemFeatures builds around a
   * GLXFManager for this activity.
   */
  val glXFManager: GLXFManager
    get() = findFeature<ToolkitFeature>().glXFManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Register ourselves as the current activity in the SpatialActivityManager
    SpatialActivityManager.currentActivity = WeakReference(this)

    // Register panels for this app
    val panelRegs = registerPanels()
    // Registrations are applied in list order, so with duplicate ids the last one wins.
    for (panelReg in panelRegs) {
      registerPanel(panelReg)
    }
    dataModel.registerLinkedEntityAttribute(TransformParent.entityId)

    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    // Check for secure layers setting in AndroidManifest.xml
    val componentName = ComponentName(this, javaClass.name)
    // The flag is read from ai.applicationInfo, so it must be an application-level meta-data
    // entry; meta-data declared only on the activity is not consulted.
    val ai =
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
    val aBundle = ai.applicationInfo.metaData
    // metaData is null when the application declares none, and setSecureLayers is then never
    // called; for example, SECURE_LAYERS=true leads to setSecureLayers(true).
    if (aBundle != null) {
      if (aBundle.containsKey(SECURE_LAYERS)) {
        scene.setSecureLayers(aBundle.getBoolean(SECURE_LAYERS))
      }
    }

    spatial.setPerformanceLevel(PerformanceLevel.SUSTAINED_HIGH)

    // The guard skips building the map when INFO is not loggable; secureLayers reports false when
    // there is no bundle or no key, because getBoolean defaults to false.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onCreate completed",
          mapOf(
            "activity" to javaClass.simpleName,
            "panelCount" to registerPanels().size,
            "performanceLevel" to "SUSTAINED_HIGH",
            "secureLayers" to (aBundle?.getBoolean(SECURE_LAYERS) ?: false)
          ))
    }
  }

  /**
   * Override this and return a registration for each Meta Spatial SDK panel or dialog the app uses.
   * Each one is passed to registerPanel during onCreate.
   */
  open fun registerPanels(): List<PanelRegistration> {
    // The default registers no panels.
    return emptyList()
  }

  /**
   * The creator is built immediately from the current scene and spatialContext, so this needs
   * PanelCreationSystem to be present in systemManager when it is called.
   */
  fun registerPanel(panelRegistration: PanelRegistration) {
    panelRegistrations.put(panelRegistration.registrationId, panelRegistration)
    systemManager
        .findSystem<PanelCreationSystem>()
        .panelCreator
        .put(panelRegistration.registrationId, panelRegistration.panelCreator(scene, spatialContext))
  }

  /**
   * Override this and return a list of features to turn on.
   *
   * @return The list of features to turn on.
   */
  override fun registerSystemFeatures(): List<SpatialFeature> {
    // The only feature supplied by default; glXFManager resolves through this ToolkitFeature.
    return listOf(ToolkitFeature(GLXFManager(this), spatial, systemManager, this))
  }

  /**
   * Inflate an XML scene resource into the current data model.
   *
   * @param id The resource id of the XML layout to inflate.
   */
  @Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
  protected fun inflateIntoDataModel(id: Int) {
    // Returns without parsing when there is no data model.
    val dm = spatial.dataModel ?: return

    val parser = resources.getLayout(id)
    var eventType = parser.getEventType()
    // Events before the first start tag are skipped; the first element must be Root, otherwise a
    // RuntimeException is thrown. For example, a layout that opens with <Root> is handed to
    // RootLoader, while one that opens with <Scene> throws.
    while (eventType != XmlPullParser.END_DOCUMENT) {
      val tagName = parser.getName()
      if (eventType == XmlPullParser.START_TAG) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG,
              logger.category,
              logger.scopeName,
              "Parsing XML scene element",
              mapOf(
                "tagName" to tagName,
                "resourceId" to id
              ))
        }
        if (tagName == "Root") {
          val rootLoader = RootLoader()
          val loaderContext = LoaderContext()
          rootLoader.parse(loaderContext, dm, parser)
          // RootLoader consumes the Root element, so the loop stops instead of walking the
          // remaining events.
          break
        } else {
          throw RuntimeException("Expecting Root tag in XML but found $tagName instead.")
        }
      }
      eventType = parser.next()
    }
  }

  private fun unregisterReceivers() {
    for (receiver in registeredReceivers) {
      unregisterReceiver(receiver)
    }
  }

  override fun onSpatialShutdown() {
    super.onSpatialShutdown()
  }

  override fun onDestroy() {
    // Receivers are unregistered before the superclass destroys the activity.
    unregisterReceivers()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  override fun onSceneTick() {
    // Runs every system once per scene tick; the superclass tick is not called.
    systemManager.execute()
  }

  /**
   * Registers broadcast receivers used by internal tests to move the view origin and to set up
   * panel testing.
   */
  @SpatialSDKInternalTestingAPI
  protected fun registerTestingIntentReceivers() {
    // Missing extras default to 0, so an intent carrying only move_delta moves the origin without
    // rotating it.
    val updateViewOriginReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val amountToRotate = intent!!.getFloatExtra("rotate_angle", 0f)
            val amountToMove = intent.getFloatExtra("move_delta", 0f)
            scene!!.updateViewOrigin(amountToMove, amountToRotate)
          }
        }
    val updateViewOriginFilter =
        IntentFilter("com.meta.spatial.apps.experiments.UPDATE_VIEW_ORIGIN")
    registerReceiver(updateViewOriginReceiver, updateViewOriginFilter)

    // Sets an absolute origin, unlike the relative update above; any coordinate left out becomes
    // 0.
    val setViewOriginReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val x = intent!!.getFloatExtra("x", 0f)
            val y = intent.getFloatExtra("y", 0f)
            val z = intent.getFloatExtra("z", 0f)
            scene!!.setViewOrigin(x, y, z)
          }
        }
    val setViewOriginFilter = IntentFilter("com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN")
    registerReceiver(setViewOriginReceiver, setViewOriginFilter)

    val setUpPanelTestingReceiver: BroadcastReceiver =
        ClickPanelsReceiver()
    val setUpPanelTestingFilter =
        IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING")
    registerReceiver(setUpPanelTestingReceiver, setUpPanelTestingFilter)

    // Each call appends new receivers, so calling this twice registers and tracks two of each.
    registeredReceivers += updateViewOriginReceiver
    registeredReceivers += setViewOriginReceiver
    registeredReceivers += setUpPanelTestingReceiver
  }

  companion object {
    private const val TAG = "AppSystemActivity"
    /**
     * Meta-data key read in onCreate for the secure-layer setting.
     */
    private const val SECURE_LAYERS = "com.meta.spatial.SECURE_LAYERS"

    private val matColorPattern = Pattern.compile("matcolor:([\\d]+)")

    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "AppSystemActivity")
  }
}
