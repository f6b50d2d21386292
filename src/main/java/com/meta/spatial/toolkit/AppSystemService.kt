/*
 * Service counterpart of AppSystemActivity: each scene tick runs systemManager, and onCreate
 * registers the panels from registerPanels and links the TransformParent attribute. Unlike the
 * activity, it sets no current activity, reads no meta-data and sets no performance level. It also
 * owns a set of SpatialViewModel instances, which onDestroy closes after unregistering the test
 * receivers and before the superclass shuts down.
 */
package com.meta.spatial.toolkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.VrService
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

/** Basic vr service supporting the SystemManager. */
public open class AppSystemService : AppSystemCommon, SpatialViewModelOwner, VrService() {
  /**
   * Filled only by registerTestingIntentReceivers; onDestroy unregisters every entry.
   */
  public var registeredReceivers = listOf<BroadcastReceiver>()
  /**
   * Keyed by registrationId; a repeated id overwrites the earlier entry.
   */
  public val panelRegistrations: HashMap<Int, PanelRegistration> = HashMap()
  /**
   * Required by SpatialViewModelOwner; every model is closed and the set is cleared in onDestroy.
   */
  override val viewModels: MutableSet<SpatialViewModel> = mutableSetOf()

  public val glXFManager: GLXFManager
    get() = findFeature<ToolkitFeature>().glXFManager

  override fun onCreate() {
    super.onCreate()

    val panelRegs = registerPanels()
    // Each registration is applied in order, so the last one with a given id wins.
    for (panelReg in panelRegs) {
      registerPanel(panelReg)
    }
    dataModel.registerLinkedEntityAttribute(TransformParent.entityId)
    // Logged after panels and the linked attribute are registered.
    Log.d(TAG, "onCreate")
  }

  /**
   * Override this and return a registration for each Meta Spatial SDK panel or dialog the app uses.
   * Each one is passed to registerPanel during onCreate.
   */
  public open fun registerPanels(): List<PanelRegistration> {
    // The default registers no panels.
    return emptyList()
  }

  public fun registerPanel(panelRegistration: PanelRegistration) {
    panelRegistrations[panelRegistration.registrationId] = panelRegistration
    // The creator is built immediately from the current scene and spatialContext, and is stored in
    // PanelCreationSystem under the same id.
    systemManager
        .findSystem<PanelCreationSystem>()
        .panelCreator[panelRegistration.registrationId] =
        panelRegistration.panelCreator(scene, spatialContext)
  }

  /**
   * Override this and return a list of features to turn on.
   *
   * @return The list of features to turn on.
   */
  override fun registerSystemFeatures(): List<SpatialFeature> {
    // glXFManager resolves through this ToolkitFeature, which wraps a GLXFManager bound to this
    // service.
    return listOf(
        ToolkitFeature(
            GLXFManager(this),
            spatial,
            systemManager,
            this,
        ))
  }

  /**
   * Inflate an XML scene resource into the current data model.
   *
   * @param id The resource id of the XML layout to inflate.
   */
  @Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
  protected fun inflateIntoDataModel(id: Int) {
    // Returns without parsing when no data model exists.
    val dm = dataModel ?: return

    val parser = resources.getLayout(id)
    var eventType = parser.getEventType()
    // Non-tag events are skipped until the first start tag, which must be Root or the call throws;
    // after RootLoader parses it, the loop breaks.
    while (eventType != XmlPullParser.END_DOCUMENT) {
      val tagName = parser.getName()
      if (eventType == XmlPullParser.START_TAG) {
        // Logs each start tag name seen before the check.
        Log.d(TAG, tagName)
        if (tagName == "Root") {
          val rootLoader = RootLoader()
          val loaderContext = LoaderContext()
          rootLoader.parse(loaderContext, dm, parser)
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

  /**
   * The order is receivers first, then view models, then the superclass.
   */
  override fun onDestroy() {
    unregisterReceivers()
    for (model in viewModels) {
      model.close()
    }
    // Clearing the set drops the closed models so they cannot be closed twice.
    viewModels.clear()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  override fun onSceneTick() {
    // Every system runs once per scene tick.
    systemManager.execute()
  }

  /**
   * Registers broadcast receivers used by internal tests to move the view origin and to set up
   * panel testing.
   */
  @SpatialSDKInternalTestingAPI
  protected fun registerTestingIntentReceivers() {
    // Absent extras default to 0, so the origin is moved by move_delta and rotated by rotate_angle
    // only when those extras are present.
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

    // Sets the origin absolutely; any missing coordinate becomes 0.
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

    val setUpPanelTestingReceiver: BroadcastReceiver = ClickPanelsReceiver()
    val setUpPanelTestingFilter =
        IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING")
    registerReceiver(setUpPanelTestingReceiver, setUpPanelTestingFilter)

    // Receivers are tracked only after registration, and repeated calls add duplicates that are
    // all tracked.
    registeredReceivers += updateViewOriginReceiver
    registeredReceivers += setViewOriginReceiver
    registeredReceivers += setUpPanelTestingReceiver
  }

  public companion object {
    private const val TAG = "AppSystemService"

    private val matColorPattern = Pattern.compile("matcolor:([\\d]+)")
  }
}
