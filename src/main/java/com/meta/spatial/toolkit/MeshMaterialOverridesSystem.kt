/*
 * Each frame, reads every changed MeshMaterialOverrides once and schedules one callback per index
 * on the entity's scene object future, which it gets from SceneObjectSystem.
 */
package com.meta.spatial.toolkit

import android.graphics.Color
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

/**
 * Applies [MeshMaterialOverrides] to the scene object of each entity whose overrides changed: for
 * every override index, the mapped material of the mesh gets the mapped albedo color.
 *
 * Entities without a scene object are skipped.
 */
public class MeshMaterialOverridesSystem() : SystemBase() {
  override fun execute() {
    val entities = Query.where { changed(MeshMaterialOverrides.id) }.eval()
    for (entity in entities) {
      val so =
          systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity) ?: continue
      val config = entity.getComponent<MeshMaterialOverrides>()

      for (i in 0 until config.size) {
        // Each callback runs when the scene object future completes; if the mesh or the material
        // is missing, that index is skipped.
        so.thenAccept { obj ->
          val mesh = obj.mesh
          if (mesh != null) {
            val material = mesh.getMaterial(config.materials[i]!!)
            if (material != null) {
              material.albedoColor = Color.valueOf(config.colors[i]!!)
            }
          }
        }
      }
    }
  }
}
