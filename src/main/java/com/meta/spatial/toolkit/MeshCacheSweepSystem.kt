/*
 * Early system that frees cached meshes a deleted glXF left behind. scheduleSweep collects the
 * candidate cache tokens; the next execute, when the deleted entities are gone from the data
 * model, asks the MeshManager to evict those no live Mesh entity still uses.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase

class MeshCacheSweepSystem(private val meshManager: MeshManager) : SystemBase() {
  private val pendingTokens = HashSet<String>()

  fun scheduleSweep(candidateTokens: Set<String>) {
    pendingTokens.addAll(candidateTokens)
  }

  override fun execute() {
    if (pendingTokens.isEmpty()) return
    val tokens = pendingTokens.toSet()
    pendingTokens.clear()
    meshManager.sweepUnusedMeshes(tokens)
  }
}
