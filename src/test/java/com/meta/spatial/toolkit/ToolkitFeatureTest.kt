/*
 * Starts an AppSystemActivity on the engine stand-in and runs its frames: the ToolkitFeature's
 * components and systems, panels created from registrations, transform parenting, and the panel
 * settings the cinema uses.
 */
package com.meta.spatial.toolkit

import android.app.Application
import android.os.Looper
import android.widget.TextView
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.SceneEngine
import com.meta.spatial.runtime.StereoMode
import de.mireria.iptvplayer.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs a small AppSystemActivity under Robolectric and checks what the toolkit systems build from
 * it, frame by frame. The Choreographer is paused, so frames run only when frames() advances the
 * main looper's clock. SignActivity has one panel registration whose setup callback writes its
 * text and records each built TextView in signs, so the tests can count the panels that were made.
 * placed() goes from an entity through SceneObjectSystem to its entry in SceneEngine.sceneObjects,
 * which lets assertions read the final world position and scale. A fresh controller is built in
 * start() and torn down in stop() for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToolkitFeatureTest {
  /**
   * Every panel built from the exit_panel registration runs panelSetupWithRootView once, so
   * signs.size equals the number of panels built so far.
   */
  class SignActivity : AppSystemActivity() {
    val signs = mutableListOf<TextView>()

    /**
     * This is the only registration, so a Panel with any other id has nothing to be built from, as
     * panelOfAnUnregisteredIdIsRefused relies on; the !! fails if the layout has no seat_name
     * view.
     */
    override fun registerPanels() =
        listOf(
            LayoutXMLPanelRegistration(
                R.id.exit_panel,
                layoutIdCreator = { R.layout.seat_placeholder },
                settingsCreator = { UIPanelSettings(QuadShapeOptions(0.8f, 0.36f), DpDisplayOptions(600f, 280f)) },
                panelSetupWithRootView = { root, _, _ ->
                  signs += root.findViewById<TextView>(R.id.seat_name)!!.apply { text = "Raum verlassen?" }
                },
            ))
  }

  private lateinit var controller: ActivityController<SignActivity>

  @Before
  fun start() {
    // With the Choreographer paused, frame callbacks fire only when the looper clock moves on, and
    // each 11 ms idle in frames() covers one frame delay.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(11))
    controller = Robolectric.buildActivity(SignActivity::class.java).setup()
  }

  @After fun stop() = controller.pause().stop().destroy().let {}

  /**
   * Runs three frames. Tests call it after each change so that panel creation and transform
   * updates have frames to run in.
   */
  private fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11)) }

  /**
   * getSceneObject(...)!! fails if the entity has no scene object yet, for example before any
   * frame ran, and getValue throws if the engine has no object under that handle.
   */
  private fun placed(entity: Entity): SceneEngine.SceneObjectState {
    val sceneObjects = controller.get().systemManager.findSystem<SceneObjectSystem>()
    return SceneEngine.sceneObjects.getValue(sceneObjects.getSceneObject(entity)!!.get().handle)
  }

  /**
   * Compares by the length of the difference with a 1e-4 tolerance, because rotated positions are
   * not exact in floating point.
   */
  private fun assertNear(expected: Vector3, actual: Vector3) =
      assertEquals(0f, (expected - actual).length(), 1e-4f)

  @Test
  fun panelsAreMadeFromRegistrationsAndChildrenFollowTheirParent() {
    val systems = controller.get().systemManager
    // The test activity registers none of these itself, so they must come from the toolkit's own
    // setup.
    for (system in listOf(PanelCreationSystem::class, GrabbableSystem::class, TickTransformSystem::class)) {
      assertNotNull(systems.tryFindSystem(system))
    }
    // The test takes a nonzero type ID to mean that Followable is registered with the component
    // manager.
    assertTrue(EntityContext.getComponentManager()!!.typeID(Followable::class) != 0)

    val sign = Entity.create(listOf(Transform(Pose(Vector3(0f, 1.2f, -1f))), Scale(Vector3(1.5f)), Panel(R.id.exit_panel)))
    val child = Entity.create(listOf(Transform(Pose(Vector3(0f, -0.5f, 0.5f))), TransformParent(sign), Panel(R.id.exit_panel)))
    frames()
    assertEquals(listOf("Raum verlassen?", "Raum verlassen?"), controller.get().signs.map { it.text.toString() })
    assertEquals(Vector3(0f, 1.2f, -1f), placed(sign).position)
    assertEquals(Vector3(1.5f), placed(sign).scale)
    // Worked example: the parent is at (0, 1.2, -1) and the child's local offset is (0, -0.5,
    // 0.5), which gives (0, 0.7, -0.5). The offset is added without the parent's 1.5 scale.
    assertNear(Vector3(0f, 0.7f, -0.5f), placed(child).position)

    // Turned half round and moved, the parent takes its child along.
    sign.setComponent(Transform(Pose(Vector3(1f, 1f, 0f), Quaternion(0f, 180f, 0f))))
    frames()
    // Worked example: a 180° yaw turns the offset (0, -0.5, 0.5) into (0, -0.5, -0.5). Adding the
    // new parent position (1, 1, 0) gives (1, 0.5, -0.5).
    assertNear(Vector3(1f, 0.5f, -0.5f), placed(child).position)
  }

  @Test
  fun panelOfAnUnregisteredIdIsRefused() {
    // hint_panel has no registration in SignActivity.
    Entity.create(listOf(Transform(), Panel(R.id.hint_panel)))
    assertThrows(RuntimeException::class.java) {
      // Calling execute() on the test thread lets the exception reach assertThrows instead of
      // being raised inside a frame callback.
      controller.get().systemManager.findSystem<PanelCreationSystem>().execute()
    }
  }

  @Test
  fun cinemaPanelSettingsBecomeTheirConfig() {
    val video =
        MediaPanelSettings(
                shape = CylinderShapeOptions(4f, 1.6f, 0.9f),
                display = PixelDisplayOptions(width = 3840, height = 1080),
                rendering = MediaPanelRenderOptions(stereoMode = StereoMode.LeftRight),
            )
            .toPanelConfigOptions()
    assertEquals(PanelShapeType.CYLINDER, video.panelShapeType)
    // The cylinder's three numbers pass straight through as radius, width and height, and
    // PixelDisplayOptions becomes the layout size in pixels.
    assertEquals(listOf(4f, 1.6f, 0.9f), listOf(video.radiusForCylinderOrSphere, video.width, video.height))
    assertEquals(listOf(3840, 1080), listOf(video.layoutWidthInPx, video.layoutHeightInPx))
    assertEquals(StereoMode.LeftRight, video.stereoMode)
    assertNotNull(video.layerConfig)
    assertFalse(video.forceSceneTexture)

    val ui = UIPanelSettings(QuadShapeOptions(width = 2f, height = 1.125f), DpDisplayOptions(1920f, 1080f)).toPanelConfigOptions()
    assertEquals(listOf(2f, 1.125f, 1920f, 1080f), listOf(ui.width, ui.height, ui.layoutWidthInDp, ui.layoutHeightInDp))
    // Metres become dp only once the shape has set them.
    val perMeter = UIPanelSettings(QuadShapeOptions(0.8f, 0.5f)).toPanelConfigOptions()
    // Worked example: with no display options, 0.8 × 0.5 m becomes 400 × 250 dp, which is 500 dp
    // per metre.
    assertEquals(listOf(400f, 250f), listOf(perMeter.layoutWidthInDp, perMeter.layoutHeightInDp))
  }
}
