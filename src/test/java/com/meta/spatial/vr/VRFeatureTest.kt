/*
 * VRFeature on the engine stand-in: a VR activity with it starts and ticks the ISDK and
 * locomotion systems each frame, panels get their ISDK components, the cursor finds its bitmap,
 * and the headset's controllers drive input (a pressed button, a trigger on a panel, a snap turn).
 */
package com.meta.spatial.vr

import android.app.Application
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkDefaultCursorSystem
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.isdk.IsdkSystem
import com.meta.spatial.isdk.ShadowIsdkSystemNativeApi
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneEngine
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.DpDisplayOptions
import com.meta.spatial.toolkit.GrabbableSystem
import com.meta.spatial.toolkit.LayoutXMLPanelRegistration
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.QuadShapeOptions
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.UIPanelSettings
import de.mireria.iptvplayer.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts an activity that registers VRFeature and one hint_panel registration, then drives it
 * through simulated headset controllers and paused-Choreographer frames. Before each test, start()
 * clears both controllers' buttons and the shared SceneEngine state, builds the activity and runs
 * three frames, so the feature's systems are running before the test body. Tests set buttons or
 * poses on HeadsetControllers, advance frames with runFrames, and read results from the system
 * manager, entity components, an ISDK observer, or the objects, materials and view origin that
 * SceneEngine records. A button stays held until a test clears it, so presses are set and released
 * explicitly. The last test builds a VRFeature with no activity to list what the simple-controller
 * mode registers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VRFeatureTest {
  class VrTestActivity : AppSystemActivity() {
    override fun registerFeatures(): List<SpatialFeature> = listOf(VRFeature(this))

    /**
     * The 1.1 × 0.36 m quad here is the size that IsdkPanelDimensions is expected to copy.
     */
    override fun registerPanels(): List<PanelRegistration> =
        listOf(
            LayoutXMLPanelRegistration(
                R.id.hint_panel,
                layoutIdCreator = { R.layout.seat_placeholder },
                settingsCreator = {
                  UIPanelSettings(QuadShapeOptions(1.1f, 0.36f), DpDisplayOptions(820f, 280f))
                },
            ))
  }

  private lateinit var controller: ActivityController<VrTestActivity>
  /**
   * A getter, so every access reads the activity of the current test's controller.
   */
  private val activity
    get() = controller.get()

  /**
   * Each 11 ms idle matches the frame delay set in start(), so count is the number of frames run.
   */
  private fun runFrames(count: Int) =
      repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11)) }

  @Before
  fun start() {
    // HeadsetControllers and SceneEngine are process-wide, so a button still held or an object
    // recorded by an earlier test would leak into this one unless it is cleared before the
    // activity is built.
    HeadsetControllers.left.buttons = 0
    HeadsetControllers.right.buttons = 0
    SceneEngine.reset()
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(11))
    controller = Robolectric.buildActivity(VrTestActivity::class.java).setup()
    // Three frames let the feature start its systems before any test reads them.
    runFrames(3)
  }

  @After fun stop() {
    controller.pause().stop().destroy()
  }

  /** A panel 1 m in front of the right controller, facing it. */
  private fun panelBeforeRightController(): Entity {
    // The panel is placed 1 m along +z from the right controller's position.
    val at = HeadsetControllers.right.pose.t + Vector3(0f, 0f, 1f)
    val panel = Entity.create(listOf(Panel(R.id.hint_panel), Transform(Pose(at))))
    // Two frames let PanelCreationSystem build the panel and the ISDK attach its components.
    runFrames(2)
    return panel
  }

  @Test
  fun vrFeatureStartsAndTicksTheIsdkOnTheScene() {
    val systems = activity.systemManager
    val isdk = systems.findSystem<IsdkSystem>()
    // The shadow of the ISDK's native API records the scene handle the ISDK was started with, and
    // it must be this activity's scene.
    assertEquals(activity.scene.handle, Shadow.extract<ShadowIsdkSystemNativeApi>(isdk.api).sceneHandle)
    // The ISDK takes over grabbing, and the default cursor found its dot_cursor bitmap.
    assertNull(systems.tryFindSystem<GrabbableSystem>())
    assertNotNull(systems.tryFindSystem<IsdkDefaultCursorSystem>())
    // Locomotion must be present for the snap-turn test.
    assertNotNull(systems.tryFindSystem<LocomotionSystem>())

    val panel = panelBeforeRightController()
    val dimensions = panel.getComponent<IsdkPanelDimensions>()
    // The panel's width and height in metres come from the registration's QuadShapeOptions, and
    // the offset stays at zero.
    assertEquals(Vector2(1.1f, 0.36f), dimensions.dimensions)
    assertEquals(Vector2(0f, 0f), dimensions.localOffset)
  }

  @Test
  fun cursorWithoutDotCursorIsRefused() {
    // Only the reported package name differs from the app context, so the cursor system looks for
    // dot_cursor under a package that does not hold it.
    val elsewhere =
        object : ContextWrapper(ApplicationProvider.getApplicationContext<Application>()) {
          override fun getPackageName() = "de.mireria.anderswo"
        }
    // The constructor is expected to throw IllegalArgumentException when it cannot find the
    // bitmap.
    assertThrows(IllegalArgumentException::class.java) { IsdkDefaultCursorSystem(elsewhere, IsdkSystem()) }
  }

  @Test
  fun controllerReportsPressedButtonOnce() {
    val right = HeadsetControllers.right
    right.buttons = ButtonBits.ButtonA
    runFrames(1)
    var state = right.entity!!.getComponent<Controller>()
    assertEquals(ButtonBits.ButtonA, state.buttonState)
    // In the first frame with A held, A appears both as held and as changed.
    assertEquals(ButtonBits.ButtonA, state.changedButtons)
    runFrames(1)
    // The component is fetched again after the frame instead of reusing the earlier reference.
    state = right.entity!!.getComponent<Controller>()
    assertEquals(ButtonBits.ButtonA, state.buttonState)
    // In the second frame A is still held, but changedButtons is 0 because nothing changed since
    // the previous frame.
    assertEquals(0, state.changedButtons)
  }

  @Test
  fun triggerOnAPanelSelectsItThroughTheIsdk() {
    val panel = panelBeforeRightController()
    val events = mutableListOf<PointerEvent>()
    // The observer records every pointer event the ISDK emits from here on.
    activity.systemManager.findSystem<IsdkSystem>().registerObserver { events += it }
    HeadsetControllers.right.buttons = ButtonBits.ButtonTriggerR
    runFrames(2)
    HeadsetControllers.right.buttons = 0
    runFrames(2)
    // Holding the trigger for two frames gives a single Select, and releasing it gives a single
    // Unselect, so a held trigger does not repeat Select.
    assertEquals(listOf(PointerEventType.Select.id, PointerEventType.Unselect.id), events.map { it.type })
    // Both events must hit this panel and name the right controller's entity as their source.
    assertTrue(events.all { it.hitInfo.entity == panel && it.source == HeadsetControllers.right.entity })
  }

  @Test
  fun twoCursorsInOneFrameKeepTheirOwnMaterial() {
    panelBeforeRightController()
    // A second panel, 1 m in front of the left controller, so the left cursor also has something
    // to hit.
    Entity.create(listOf(Panel(R.id.hint_panel), Transform(Pose(HeadsetControllers.left.pose.t + Vector3(0f, 0f, 1f)))))
    HeadsetControllers.right.buttons = ButtonBits.ButtonTriggerR
    runFrames(2)
    // One source lets go as the other selects: both draw a cursor in the same frame.
    HeadsetControllers.right.buttons = 0
    HeadsetControllers.left.buttons = ButtonBits.ButtonTriggerL
    runFrames(1)
    // Cursor objects are found by a name of IsdkCursor followed by digits, and hidden ones are
    // left out.
    val cursors = SceneEngine.sceneObjects.values.filter { it.visible && it.name.matches(Regex("IsdkCursor\\d+")) }
    assertEquals(2, cursors.size)
    // The first material of each cursor mesh must differ, so the two cursors do not share one
    // material within a frame.
    assertNotEquals(SceneEngine.meshMaterials[cursors[0].mesh]!!.first(), SceneEngine.meshMaterials[cursors[1].mesh]!!.first())
  }

  @Test
  fun rightStickSnapTurnsOnRelease() {
    HeadsetControllers.right.buttons = ButtonBits.ButtonThumbRR
    runFrames(2)
    // While the stick is held to the right, the fourth entry of viewOrigin, which this test reads
    // as the turn angle, stays at 0.
    assertEquals(0f, SceneEngine.viewOrigin[3], 0.01f)
    HeadsetControllers.right.buttons = 0
    runFrames(2)
    // Letting go of the stick applies one 45° turn.
    assertEquals(45f, SceneEngine.viewOrigin[3], 0.01f)
  }

  @Test
  fun simpleControllerModeUsesInputSystemWithoutIsdk() {
    val feature =
        VRFeature(
            ApplicationProvider.getApplicationContext<Application>(),
            inputSystemType = VrInputSystemType.SIMPLE_CONTROLLER)
    // Built from the application context with no activity. The list is compared in order, so
    // LocomotionSystem has to come before InputSystem.
    assertEquals(
        listOf(LocomotionSystem::class, InputSystem::class),
        feature.earlySystemsToRegister().map { it::class })
    // In this mode neither ISDK systems nor ISDK components are registered.
    assertTrue(feature.systemsToRegister().isEmpty())
    assertTrue(feature.componentsToRegister().isEmpty())
  }
}
