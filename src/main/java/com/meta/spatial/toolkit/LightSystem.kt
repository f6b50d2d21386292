/*
 * Mirrors entities that have Light and Transform components into runtime SceneLight objects,
 * keeping one per entity in a map. Each execute pass runs three change queries in a fixed order:
 * light, then visibility, then transform. A per-pass set ensures each entity is handled at most
 * once per pass. Light and visibility changes go through reconcile, which creates, enables,
 * disables or refreshes the scene light. A final sweep catches tracked lights whose world pose
 * moved without their own Transform changing, such as through a parent. delete and destroy release
 * the scene lights.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType

/** A system tracking changes on Light and Transform components. */
internal class LightSystem : SystemBase() {

  private val tracked_: HashMap<Entity, TrackedLight> = HashMap()
  /**
   * Cleared at the start of each execute; when add returns false, the entity was already handled
   * earlier in the same pass and is skipped.
   */
  private val processedEntities_: HashSet<Entity> = HashSet()

  override fun execute() {
    processedEntities_.clear()

    val lightChanged = Query.where {
      changed(Light.id) and has(Transform.id)
    }
    lightChanged.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    val visibleChanged = Query.where {
      changed(Visible.id) and has(Light.id, Transform.id)
    }
    visibleChanged.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    val transformChanged = Query.where {
      changed(Transform.id) and has(Light.id)
    }
    transformChanged.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        // Only lights that already exist are updated here; creation happens only through the light
        // or visibility queries.
        val existing = tracked_[entity] ?: return@forEach
        val lightComponent = entity.getComponent<Light>()
        // Inactive lights are not updated, so their stored pose can go stale until a light or
        // visibility change makes them active and reconcile pushes a fresh update.
        if (isActive(entity, lightComponent)) {
          applyLight(existing, entity, lightComponent)
        }
        lightComponent.recycle()
      }
    }

    // Lights not handled above may still move with a parent transform.
    val it = tracked_.iterator()
    while (it.hasNext()) {
      val entry = it.next()
      val entity = entry.key
      val existing = entry.value
      // Entities handled earlier in this pass are skipped, since their pose was already pushed or
      // they are inactive.
      if (!processedEntities_.contains(entity)) {
        if (entity.hasComponent<Light>()) {
          val lightComponent = entity.getComponent<Light>()
          if (isActive(entity, lightComponent)) {
            maybeUpdateWorldPose(existing, entity, lightComponent)
          }
          lightComponent.recycle()
        }
      }
    }
  }

  private fun reconcile(entity: Entity) {
    val lightComponent = entity.getComponent<Light>()
    val active = isActive(entity, lightComponent)
    // On first sight the scene light is created even when inactive, just disabled, so later
    // visibility changes only toggle it.
    val existing = tracked_[entity]
    if (existing == null) {
      createLight(entity, lightComponent, active)
      lightComponent.recycle()
      return
    }

    if (active) {
      if (!existing.enabled) {
        existing.sceneLight.setEnabled(true)
        existing.enabled = true
      }
      applyLight(existing, entity, lightComponent)
    } else if (existing.enabled) {
      existing.sceneLight.setEnabled(false)
      existing.enabled = false
    }

    lightComponent.recycle()
  }

  private fun isActive(entity: Entity, light: Light): Boolean = light.enabled && isVisible(entity)

  private fun isVisible(entity: Entity): Boolean {
    val visible = entity.tryGetComponent<Visible>()
    // A missing Visible component counts as visible.
    val isVisible = visible?.isVisible ?: true
    visible?.recycle()
    return isVisible
  }

  private fun createLight(entity: Entity, light: Light, active: Boolean) {
    val worldPose = entity.getAbsoluteTransform()
    // The light direction is local, so rotating it by the world orientation gives the direction
    // the scene light needs.
    val worldDir = worldPose.q * light.direction

    val sceneLight = if (light.type == LightType.SPOT) {
      SceneLight.createSpotLight(
          worldPose.t,
          worldDir,
          light.range,
          light.color,
          light.intensity,
          light.spotOuterAngle,
          light.spotInnerAngle,
          light.castsShadow
      )
    } else {
      SceneLight.createPointLight(worldPose.t, light.range, light.color, light.intensity, light.castsShadow)
    } ?: return

    if (!active) {
      sceneLight.setEnabled(false)
    }
    tracked_[entity] = TrackedLight(sceneLight, worldPose, worldDir, active)
  }

  private fun applyLight(existing: TrackedLight, entity: Entity, light: Light) {
    val worldPose = entity.getAbsoluteTransform()
    val worldDir = worldPose.q * light.direction
    pushUpdate(existing, light, worldPose, worldDir)
  }

  private fun maybeUpdateWorldPose(existing: TrackedLight, entity: Entity, light: Light) {
    val worldPose = entity.getAbsoluteTransform()
    val worldDir = worldPose.q * light.direction
    // The world pose and direction are compared with the last pushed values; if both are equal,
    // the update is skipped to avoid redundant scene calls.
    if (existing.lastPose == worldPose && existing.lastDirection == worldDir) {
      return
    }
    pushUpdate(existing, light, worldPose, worldDir)
  }

  private fun pushUpdate(existing: TrackedLight, light: Light, worldPose: Pose, worldDir: Vector3) {
    val type = if (light.type == LightType.SPOT) {
      SceneLightType.Spot
    } else {
      SceneLightType.Point
    }
    existing.sceneLight.update(
        worldPose.t,
        light.range,
        light.color,
        light.intensity,
        worldDir,
        light.spotOuterAngle,
        light.spotInnerAngle,
        type,
        light.castsShadow
    )
    // Recorded so the sweep in execute can detect movement on later passes.
    existing.lastPose = worldPose
    existing.lastDirection = worldDir
  }

  override fun delete(entity: Entity) {
    // Removing first and destroying only the removed entry makes deleting an untracked entity do
    // nothing.
    tracked_.remove(entity)?.sceneLight?.destroy()
  }

  override fun destroy() {
    tracked_.values.forEach { it.sceneLight.destroy() }
    tracked_.clear()
    super.destroy()
  }

  private data class TrackedLight(
      val sceneLight: SceneLight,
      var lastPose: Pose,
      var lastDirection: Vector3,
      var enabled: Boolean,
  )
}
