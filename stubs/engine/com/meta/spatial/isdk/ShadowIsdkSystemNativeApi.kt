/*
 * Stand-in for the Interaction SDK's native library (MetaSpatialSDKIsdk) behind
 * IsdkSystemNativeApi. It keeps the settings IsdkSystem pushes and, on each tick, turns a press or
 * release of an active local controller's trigger into a Select or Unselect pointer event. The
 * event's hit is the nearest panel (IsdkPanelDimensions, Transform, Scale) that the controller's
 * forward ray meets within the scene pointer distance, else a miss at Float.MAX_VALUE. Nothing
 * else produces events: no hover, no hands, no grab transformers, no decorator values.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(IsdkSystemNativeApi::class)
class ShadowIsdkSystemNativeApi {
  var sceneHandle = 0L
    private set
  var debugToolsEnabled = false
    private set
  var transformersEnabled = true
    private set
  var scenePointerDistance = 5f
    private set
  val panelCollisionPriorities = mutableMapOf<Long, Float>()
  private val decoratorIds = mutableMapOf<String, Long>()
  private var lastEventId = 0L

  @Implementation
  fun init(sceneHandle: Long) {
    this.sceneHandle = sceneHandle
  }

  @Implementation
  fun tick(dataModelHandle: Long, deltaTime: Double, currentTime: Double): Array<PointerEvent>? {
    val triggers = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
    val events = mutableListOf<PointerEvent>()
    val controllers =
        Query.where { has(Controller.id, Transform.id) }
            .filter { isLocal() and by(Controller.isActiveData).isEqualTo(true) }
    for (source in controllers.eval()) {
      val controller = source.getComponent<Controller>()
      val changed = controller.changedButtons and triggers
      val pressed = controller.buttonState and changed != 0
      controller.recycle()
      if (changed == 0) continue
      val type = if (pressed) PointerEventType.Select else PointerEventType.Unselect
      events +=
          PointerEvent(
              source, type.id, SemanticType.Select.id, FAR_FIELD, ++lastEventId, hit(source), Vector2(0f, 0f))
    }
    return events.toTypedArray()
  }

  /** Nearest panel on the source's +Z ray, with its point, normal and uv (origin top left). */
  private fun hit(source: Entity): HitInfo {
    val pose = getAbsoluteTransform(source)
    val direction = pose.q * Vector3(0f, 0f, 1f)
    var nearest: HitInfo? = null
    for (panel in Query.where { has(IsdkPanelDimensions.id, Transform.id) }.eval()) {
      val panelPose = getAbsoluteTransform(panel)
      val normal = panelPose.q * Vector3(0f, 0f, 1f)
      val facing = direction.dot(normal)
      if (abs(facing) < 1e-6f) continue
      val distance = (panelPose.t - pose.t).dot(normal) / facing
      if (distance < 0f || distance > scenePointerDistance) continue
      if (nearest != null && distance >= nearest.distance) continue
      val point = pose.t + direction * distance
      val local = panelPose.q.inverse() * (point - panelPose.t)
      val dimensions = panel.getComponent<IsdkPanelDimensions>()
      val scale = panel.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
      val width = dimensions.dimensions.x * scale.x
      val height = dimensions.dimensions.y * scale.y
      val u = (local.x - dimensions.localOffset.x * scale.x) / width + 0.5f
      val v = 0.5f - (local.y - dimensions.localOffset.y * scale.y) / height
      if (u !in 0f..1f || v !in 0f..1f) continue
      val sceneObject =
          EntityContext.getSystemManager()
              ?.tryFindSystem<SceneObjectSystem>()
              ?.getSceneObject(panel)
              ?.getNow(null)
      nearest =
          HitInfo(panel, sceneObject?.handle ?: 0L, 0, 0, distance, point, normal, Vector2(u, v))
    }
    return nearest
        ?: HitInfo(null, 0L, 0, 0, Float.MAX_VALUE, pose.t + direction * scenePointerDistance, -direction, Vector2(0f, 0f))
  }

  @Implementation fun destroy() {
    sceneHandle = 0L
  }

  @Implementation fun enableDebugTools(enable: Boolean) {
    debugToolsEnabled = enable
  }

  @Implementation fun enableTransformers(enable: Boolean) {
    transformersEnabled = enable
  }

  @Implementation fun setScenePointerDistance(distance: Float) {
    scenePointerDistance = distance
  }

  @Implementation fun setPanelCollisionPriority(entityId: Long, priority: Float) {
    panelCollisionPriorities[entityId] = priority
  }

  @Implementation
  fun getEventDecoratorId(decoratorName: String): Long =
      decoratorIds.getOrPut(decoratorName) { decoratorIds.size + 1L }

  @Implementation fun getEventDecoratorValueLong(eventId: Long, decoratorId: Long): Long? = null

  companion object {
    /** A controller's ray: far-field hover, signal actuate (see IsdkSystem's pointer type bits). */
    private val FAR_FIELD = 4 shl InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal
  }
}
