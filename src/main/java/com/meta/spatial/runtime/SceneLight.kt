/*
 * A point or spot light held by the engine behind its handle. The create functions return null
 * when the engine gives no light. update moves and reshapes it, and destroy frees it once, after
 * which isValid is false.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
class SceneLight private constructor(handle: Long) {
  /**
   * Set to 0 by destroy; isValid and destroy's guard both read it, and every native call passes it
   * as it stands.
   */
  var handle: Long = handle
    private set

  /**
   * Remembered so that an update called without a type keeps the light's current kind; create's
   * first update sets it to the kind it was made with.
   */
  private var lightType: SceneLightType = SceneLightType.Point

  fun isValid(): Boolean = handle != 0L

  fun setEnabled(enabled: Boolean) {
    nativeSetEnabled(handle, enabled)
  }

  /** Angles are in degrees; color is linear RGB. */
  fun update(
      position: Vector3,
      range: Float,
      color: Vector3,
      intensity: Float,
      direction: Vector3 = DOWN,
      outerAngle: Float = DEFAULT_OUTER_ANGLE,
      innerAngle: Float = DEFAULT_INNER_ANGLE,
      type: SceneLightType = lightType,
      castsShadow: Boolean = false,
  ) {
    // Stored before the native call, so the next update that leaves type at its default reuses
    // this kind.
    lightType = type
    // The type goes over as its ordinal, so Point is 0 and Spot is 1.
    nativeUpdate(
        handle,
        type.ordinal,
        position.x,
        position.y,
        position.z,
        direction.x,
        direction.y,
        direction.z,
        range,
        color.x,
        color.y,
        color.z,
        intensity,
        outerAngle,
        innerAngle,
        castsShadow)
  }

  /** Projects the texture through the light, or stops doing so for null; false if it failed. */
  fun setProjectionTexture(texture: SceneTexture?): Boolean =
      nativeSetProjectionTexture(handle, texture?.handle ?: 0L)

  fun destroy() {
    // This guard makes a second destroy do nothing, so the engine is asked to free a light only
    // once.
    if (handle == 0L) return
    nativeDestroy(handle)
    // Zeroing the handle is what makes isValid return false from now on.
    handle = 0L
  }

  private external fun nativeSetEnabled(light: Long, enabled: Boolean)

  private external fun nativeUpdate(
      light: Long,
      type: Int,
      x: Float,
      y: Float,
      z: Float,
      dirX: Float,
      dirY: Float,
      dirZ: Float,
      range: Float,
      r: Float,
      g: Float,
      b: Float,
      intensity: Float,
      outerAngle: Float,
      innerAngle: Float,
      castsShadow: Boolean,
  )

  /**
   * The Kotlin side passes 0 for a null texture, which setProjectionTexture uses to stop
   * projecting.
   */
  private external fun nativeSetProjectionTexture(light: Long, texture: Long): Boolean

  private external fun nativeDestroy(light: Long)

  companion object {
    // Default direction, pointing along negative y; point lights also receive it, together with
    // zero cone angles, because create always needs a direction.
    private val DOWN = Vector3(0f, -1f, 0f)
    const val DEFAULT_OUTER_ANGLE = 45f
    const val DEFAULT_INNER_ANGLE = 30f

    fun createPointLight(
        position: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        castsShadow: Boolean = false,
    ): SceneLight? = create(position, DOWN, range, color, intensity, 0f, 0f, SceneLightType.Point, castsShadow)

    fun createSpotLight(
        position: Vector3,
        direction: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        outerAngle: Float = DEFAULT_OUTER_ANGLE,
        innerAngle: Float = DEFAULT_INNER_ANGLE,
        castsShadow: Boolean = false,
    ): SceneLight? =
        create(position, direction, range, color, intensity, outerAngle, innerAngle, SceneLightType.Spot, castsShadow)

    private fun create(
        position: Vector3,
        direction: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        outerAngle: Float,
        innerAngle: Float,
        type: SceneLightType,
        castsShadow: Boolean,
    ): SceneLight? {
      // The engine creates the light by type alone; position, color and the rest arrive in the
      // update below.
      val handle = nativeCreate(type.ordinal)
      // A 0 handle means the engine gave no light, so null is returned rather than a wrapper
      // around 0.
      if (handle == 0L) return null
      return SceneLight(handle).also {
        // One update sends the whole initial state, and passing type makes lightType match the
        // created kind.
        it.update(position, range, color, intensity, direction, outerAngle, innerAngle, type, castsShadow)
      }
    }

    @JvmStatic private external fun nativeCreate(type: Int): Long
  }
}
