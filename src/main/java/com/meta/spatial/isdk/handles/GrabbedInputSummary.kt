package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

/**
 * Summary of input sources that are interacting with the grabbed affordance.
 *
 * @property emittingInputSources Emitting input sources, keyed by their entity.
 * @property grabbingSource The source currently grabbing, if any.
 */
internal data class GrabbedInputSummary(
  val emittingInputSources: LinkedHashMap<Entity, EmittingInputSource> = LinkedHashMap(),
  var grabbingSource: Entity? = null,
)
