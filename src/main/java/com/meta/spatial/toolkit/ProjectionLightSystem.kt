/*
 * Keeps one scene light per entity that has a ProjectionLight and a Transform, and colours it from
 * a panel's texture. execute measures the frame time, then runs processEntity for each matching
 * entity. processEntity waits for the panel texture to load, then either binds that texture to the
 * light or averages its colour into a smoothed flat tint. Per-entity State in states_ carries the
 * texture, the light and the colour across frames. delete and destroy release those lights.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType
import com.meta.spatial.runtime.SceneTexture
import kotlin.math.exp

/**
 * System that creates and updates point/spot lights driven by the texture of a
 * panel entity (the ProjectionLight's source panel, or the entity itself).
 *
 * Two modes:
 * - **GPU sampling**: binds the panel texture to the light as its projection
 *   texture.
 * - **CPU sampling**: reads the panel texture's average color and hands a
 *   flat color to a standard point/spot light.
 *
 * The CPU path can jitter the sample position with a Halton sequence and
 * smooths the color over time with an exponential moving average.
 */
class ProjectionLightSystem : SystemBase() {
  companion object {
    private const val TAG = "ProjectionLight"

    /** Halton sequence sample at a given index for a given base. */
    private fun halton(index: Int, base: Int): Float {
      // Reflects the base-`base` digits of index across the radix point, for example halton(3, 2):
      // 0.5·1 + 0.25·1 = 0.75. Index 0 gives 0.
      var result = 0f
      var f = 1f / base
      var i = index
      while (i > 0) {
        result += f * (i % base)
        i /= base
        f /= base
      }
      return result
    }
  }

  // Per-entity state tracking (used by both GPU and CPU paths).
  private class State {
    var texture: SceneTexture? = null
    /**
     * Set once the scene-object future has completed, even when the object is not a panel, so the
     * lookup is never repeated for that entity.
     */
    var textureResolved = false
    /**
     * Starts at white, so smoothing fades in from white toward the first sampled colour.
     */
    var currentColor = Vector3(1f, 1f, 1f)
    /**
     * Only advanced while jitter is enabled, so turning jitter off and on resumes the same
     * sequence.
     */
    var frameCount: Int = 0
    var light: SceneLight? = null
    /**
     * True only after setProjectionTexture reported success on the current light.
     */
    var gpuBound = false
  }

  /**
   * Entries are created lazily in processEntity and removed only by delete or destroy.
   */
  private val states_ = HashMap<Entity, State>()

  private var lastFrameTimeNs = System.nanoTime()

  // Reusable buffer for 3-channel RGB (avoids allocation in the frame loop).
  private val colorBuffer = FloatArray(3)

  // Ensure this system runs after LightSystem.
  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        mustRunAfter = mutableSetOf(SystemDependencyConfig(LightSystem::class)),
    )
  }

  override fun execute() {
    val now = System.nanoTime()
    // Nanoseconds to seconds, for example 16,666,667 ns gives about 0.0167 s. The timestamp
    // advances even when the frame is skipped below, so one long pause skips just one frame.
    val deltaTime = (now - lastFrameTimeNs) / 1_000_000_000f
    lastFrameTimeNs = now

    // Skip frames with a non-positive or overly long delta.
    if (deltaTime > 0.5f || deltaTime <= 0f) return

    val query = Query.where { has(ProjectionLight.id, Transform.id) }
    for (entity in query.eval()) {
      val projLight = entity.getComponent<ProjectionLight>()
      val transform = entity.getComponent<Transform>()
      // The finally block recycles both components even if processing throws.
      try {
        processEntity(entity, projLight, transform, deltaTime)
      } finally {
        projLight.recycle()
        transform.recycle()
      }
    }
  }

  private fun processEntity(
      entity: Entity,
      projLight: ProjectionLight,
      transform: Transform,
      deltaTime: Float,
  ) {
    val state = states_.getOrPut(entity) { State() }

    // The state is kept when the entity is disabled, so re-enabling reuses the resolved texture
    // and smoothed colour but creates a new light.
    if (!projLight.enabled) {
      state.light?.destroy()
      state.light = null
      return
    }

    // Find the source PanelSceneObject and its texture.
    // The SceneObjectSystem loads meshes asynchronously, so the
    // SceneTexture may not be available on the first frame.
    if (!state.textureResolved) {
      // Falls back to the entity itself when no source panel is set.
      val sourceEntity =
          if (projLight.sourcePanel != Entity.nullEntity()) projLight.sourcePanel else entity
      val sceneObjectSystem =
          systemManager.findSystem<SceneObjectSystem>()
      val future = sceneObjectSystem.getSceneObject(sourceEntity)
      // Non-blocking. If loading is unfinished, resolution is simply retried next frame.
      if (future != null && future.isDone) {
        val sceneObj = future.get()
        if (sceneObj is PanelSceneObject) {
          state.texture = sceneObj.texture
        } else {
          Log.e(TAG, "Entity ${entity.id}: sceneObj is not PanelSceneObject: ${sceneObj?.javaClass?.name}")
        }
        state.textureResolved = true
      }
    }

    // Nothing is lit until a texture exists.
    val texture = state.texture ?: return // not yet loaded

    if (projLight.useGpuSampling) {
      // --- GPU sampling path: bind the texture as the light's projection texture ---
      val position = transform.transform.t

      // The light type can change here, because update receives the current lightType each frame.
      if (state.light != null && state.light!!.isValid()) {
        // Update existing light in-place (no create/destroy per frame).
        val color = Vector3(1f, 1f, 1f) // GPU texture provides the color
        state.light!!.update(
            position,
            projLight.range,
            color,
            projLight.intensity,
            type =
                if (projLight.lightType == LightType.SPOT) SceneLightType.Spot
                else SceneLightType.Point,
        )
      } else {
        // Create a new light only when none exists yet.
        val light =
            if (projLight.lightType == LightType.SPOT) {
              // The spot direction is fixed straight down and does not follow the transform's
              // rotation.
              val direction = Vector3(0f, -1f, 0f)
              SceneLight.createSpotLight(
                  position,
                  direction,
                  projLight.range,
                  Vector3(1f, 1f, 1f),
                  projLight.intensity,
              )
            } else {
              SceneLight.createPointLight(
                  position,
                  projLight.range,
                  Vector3(1f, 1f, 1f),
                  projLight.intensity,
              )
            }
        state.light = light
        // A new light has no texture bound yet, so this forces the bind below.
        state.gpuBound = false
      }

      // (Re-)bind the texture if needed.
      if (!state.gpuBound) {
        // A failed bind or missing light leaves this false, so binding is retried every frame.
        state.gpuBound = state.light?.setProjectionTexture(texture) ?: false
      }
      return
    }

    // --- CPU sampling path: hand a flat color to a standard light ---
    if (state.gpuBound) {
      // Switching from GPU to CPU sampling unbinds the texture once.
      state.light?.setProjectionTexture(null)
      state.gpuBound = false
    }

    // Compute jitter using Halton sequence when enabled.
    val jitterX: Float
    val jitterY: Float
    if (projLight.jitterEnabled) {
      // Pre-increment makes the first index 1, for example halton(1, 2) = 0.5 and halton(1, 3) ≈
      // 0.333. The index cycles through 1..63, then 0.
      state.frameCount++
      val idx = state.frameCount % 64
      jitterX = halton(idx, 2)
      jitterY = halton(idx, 3)
    } else {
      // Without jitter, the texture centre is sampled.
      jitterX = 0.5f
      jitterY = 0.5f
    }

    // Read the average color from the texture.
    val success =
        texture.readAverageColor(colorBuffer, projLight.sampleMipLevel, jitterX, jitterY)
    // On a failed read the previous colour is kept.
    if (success) {
      // Temporal smoothing via exponential moving average.
      val factor =
          1f - exp(-projLight.smoothingSpeed * deltaTime * 60f)
      // The rate is normalised to 60 fps, so smoothing is frame-rate independent. For example,
      // smoothingSpeed 0.1 at 1/60 s gives factor 1 − e^−0.1 ≈ 0.095 of the step toward the new
      // sample.
      state.currentColor =
          Vector3(
              state.currentColor.x + (colorBuffer[0] - state.currentColor.x) * factor,
              state.currentColor.y + (colorBuffer[1] - state.currentColor.y) * factor,
              state.currentColor.z + (colorBuffer[2] - state.currentColor.z) * factor,
          )
    }

    // Update the point/spot light in-place so the light object itself is
    // not destroyed/recreated every frame.
    val position = transform.transform.t

    if (state.light != null && state.light!!.isValid()) {
      state.light!!.update(
          position,
          projLight.range,
          state.currentColor,
          projLight.intensity,
          type =
              if (projLight.lightType == LightType.SPOT) SceneLightType.Spot
              else SceneLightType.Point,
      )
    } else {
      // A light that is missing or no longer valid is recreated using the smoothed colour.
      val light =
          if (projLight.lightType == LightType.SPOT) {
            val direction = Vector3(0f, -1f, 0f)
            SceneLight.createSpotLight(
                position,
                direction,
                projLight.range,
                state.currentColor,
                projLight.intensity,
            )
          } else {
            SceneLight.createPointLight(
                position,
                projLight.range,
                state.currentColor,
                projLight.intensity,
            )
          }
      state.light = light
    }
  }

  /**
   * Called when an entity is removed. It drops the entity's state and frees its light.
   */
  override fun delete(entity: Entity) {
    states_.remove(entity)?.light?.destroy()
  }

  /**
   * Frees every light before clearing states and shutting the base system down.
   */
  override fun destroy() {
    for (state in states_.values) {
      state.light?.destroy()
    }
    states_.clear()
    super.destroy()
  }
}
