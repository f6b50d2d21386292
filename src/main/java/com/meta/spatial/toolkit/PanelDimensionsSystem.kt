/*
 * On each execute pass, finds entities that carry a Panel and whose PanelDimensions component
 * changed, then copies the new dimensions into PanelDimensionsOverrides. The dependency
 * declaration makes it run after PanelCreationSystem.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.PanelDimensionsOverrides

/**
 * Handles changes in PanelDimension components and updates the renderer whenever one of them
 * changes.
 * You should depend on this system if you need access to up-to-date panel dimensions in a system.
 */
internal class PanelDimensionsSystem() : SystemBase() {
  override fun execute() {
    // Entities whose dimensions did not change are skipped, so an override is pushed only when the
    // component changes.
    val query = Query.where { changed(PanelDimensions.id).and(has(Panel.id)) }
    for (entity in query.eval()) {
      val dimensionsComponent =
          entity.getComponent<PanelDimensions>()
      PanelDimensionsOverrides.set(entity, dimensionsComponent.dimensions)
    }
  }

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(
          mustRunAfter = mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)),
      )
}
