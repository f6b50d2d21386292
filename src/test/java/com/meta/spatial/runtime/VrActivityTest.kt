/*
 * Runs the SDK runtime on the engine stand-in in stubs/engine: a VR activity starts and its frame
 * loop ticks the scene and the systems each frame, and the scene gives back what was set on it.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.app.Application
import android.app.HorizonSystemServices
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VrActivityTest {
  /**
   * Counts its execute calls, so the test can compare them with the scene ticks.
   */
  class CountingSystem : SystemBase() {
    var runs = 0

    override fun execute() {
      runs++
    }
  }

  /**
   * onSceneTick runs the systems itself, so every scene tick should add exactly one run to system.
   */
  class TickingActivity : VrActivity() {
    val system = CountingSystem()
    var sceneTicks = 0

    /**
     * A single feature whose only system is the counting one.
     */
    override fun registerFeatures(): List<SpatialFeature> =
        listOf(object : SpatialFeature {
          override fun systemsToRegister() = listOf(system)
        })

    // As the toolkit feature does: no SDK early or late systems.
    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // With both lists emptied, each execute() runs only the registered counting system.
      systemManager.setEarlySystems(emptyList())
      systemManager.setLateSystems(emptyList())
    }

    override fun onSceneTick() {
      sceneTicks++
      systemManager.execute()
    }
  }

  /** Display frames come only as the clock moves on, one per 11 ms (a little over 90 Hz). */
  private fun runFrames(count: Int) =
      repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS)) }

  @Test
  fun frameLoopTicksSceneAndSystemsEachFrame() {
    // With the Choreographer paused and its frame delay fixed, frames arrive only as runFrames
    // moves the clock on.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
    val controller = Robolectric.buildActivity(TickingActivity::class.java).setup()
    val activity = controller.get()
    runFrames(20)
    val ticks = activity.sceneTicks
    // 20 frames of 11 ms each; requiring at least 18 ticks leaves room for frames lost while the
    // loop starts.
    assertTrue("ticks: $ticks", ticks >= 18)
    // Every scene tick ran the systems once.
    assertEquals(ticks, activity.system.runs)

    // Paused, the scene no longer ticks, and the loop lapses after the grace period.
    controller.pause()
    runFrames(10)
    // 10 frames while paused add no tick.
    assertEquals(ticks, activity.sceneTicks)
    controller.resume()
    runFrames(10)
    // After resume the loop ticks again.
    assertTrue(activity.sceneTicks > ticks)
    // Full teardown, so this activity is gone before the next test creates another.
    controller.pause().stop().destroy()
  }

  @Test
  fun secondVrActivityInTheProcessIsRefusedUntilTheFirstIsGone() {
    // create() alone already takes the process's single VR activity slot.
    val first = Robolectric.buildActivity(TickingActivity::class.java).create()
    assertThrows(VrActivityDuplicateException::class.java) {
      Robolectric.buildActivity(TickingActivity::class.java).create()
    }
    first.destroy()
    // Once the first is destroyed, a new one is created and destroyed without an exception.
    Robolectric.buildActivity(TickingActivity::class.java).create().destroy()
  }

  @Test
  fun cylinderPanelDrawsThroughALayerOnItsSwapchain() {
    val scene = Scene(SpatialInterface())
    val panel =
        PanelSceneObject(scene, null, PanelConfigOptions().apply { panelShapeType = PanelShapeType.CYLINDER })
    // single() also checks that creating the panel made exactly one layer.
    val layer = SceneEngine.layers.values.single()
    assertEquals(PanelShapeType.CYLINDER, layer.shape)
    assertEquals(panel.handle, layer.sceneObject)
    assertEquals(panel.swapchain.handle, layer.swapchain)
    assertTrue(panel.surface.isValid)
    // The screen material shows the panel's texture; the back side has its own.
    assertEquals(2, panel.materials!!.size)

    panel.setScale(Vector3(2f, 1f, 1f))
    // Scaling the panel is passed on to its layer.
    assertEquals(Vector3(2f, 1f, 1f), layer.scale)
    panel.destroy()
    // Destroying the panel removes both its layer and its scene object.
    assertTrue(SceneEngine.layers.isEmpty())
    assertTrue(SceneEngine.sceneObjects.isEmpty())
  }

  /**
   * Records the masked action of each touch that arrives and reports it as handled.
   */
  class HostedActivity : Activity() {
    val touches = mutableListOf<Int>()

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
      touches += event.actionMasked
      return true
    }
  }

  @Test
  fun activityPanelShowsItsActivityInATaskContainerAndPassesTouchesOn() {
    HorizonSystemServices.register()
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    val panel =
        PanelSceneObject(
            Scene(SpatialInterface()), SpatialContext(host, SpatialInterface()), HostedActivity::class.java, null)
    // The panel starts its activity through the host, so the test reads the started intent and
    // builds the hosted activity from it.
    val started = shadowOf(host).nextStartedActivity
    assertEquals(HostedActivity::class.java.name, started.component!!.className)
    val hosted = Robolectric.buildActivity(HostedActivity::class.java, started).setup().get()

    // The touch goes to the panel's display and, after resolveInput and idling the main looper,
    // reaches the hosted activity.
    val down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 20f, 0)
    panel.display!!.dispatchEvent(down, false)
    panel.resolveInput()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(MotionEvent.ACTION_DOWN), hosted.touches)

    panel.destroy()
    // Destroying the panel finishes the activity it hosts.
    assertTrue(hosted.isFinishing)
  }

  private companion object {
    /**
     * 1000 / 11 gives about 90.9 frames per second.
     */
    const val FRAME_MS = 11L
  }

  @Test
  fun sceneGivesBackWhatWasSet() {
    val scene = Scene(SpatialInterface())
    val material = SceneMaterial(SceneTexture(Color.valueOf(Color.WHITE)), AlphaMode.OPAQUE)
    val box = SceneObject(scene, SceneMesh.box(Vector3(-1f), Vector3(1f), material), "box", null)
    box.setPosition(Vector3(1f, 2f, 3f))
    box.setRotationQuat(Quaternion(0f, 90f, 0f))
    assertTrue(scene.hasObject(box))
    // The box keeps the single material its mesh was built with.
    assertEquals(listOf(material.handle), box.materials!!.map { it.handle })
    val handle = box.handle
    val state = SceneEngine.sceneObjects.getValue(handle)
    assertEquals(Vector3(1f, 2f, 3f), state.position)
    // Position and rotation reach the engine's state for the box's handle as they were set.
    assertEquals(Quaternion(0f, 90f, 0f), state.rotation)

    // The view origin keeps the yaw of the viewer pose the headset reports.
    SceneEngine.viewerPose = Pose(Vector3(0.5f, 1.7f, -0.2f), Quaternion(0f, 90f, 0f))
    // The viewer pose's translation comes back unchanged.
    assertEquals(Vector3(0.5f, 1.7f, -0.2f), scene.getViewerPose().t)
    scene.setViewOrigin(1f, 0f, 2f)
    assertEquals(90f, scene.viewSceneRotation, 0.1f)
    // Index 3 of the engine's view origin holds the same 90° yaw, within 0.1.
    assertEquals(90f, SceneEngine.viewOrigin[3], 0.1f)

    box.destroy()
    assertFalse(scene.hasObject(box))
    // Destroying the box removes it from both the scene and the engine's objects.
    assertFalse(SceneEngine.sceneObjects.containsKey(handle))
  }
}
