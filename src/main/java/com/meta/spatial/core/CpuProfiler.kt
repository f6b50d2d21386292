/*
 * Splits each frame's CPU time into named phases: markPhase ends the running phase and starts the
 * next, endFrame ends the last one. lastFrame holds the nanoseconds per phase of the last frame.
 */
package com.meta.spatial.core

object CpuProfiler {
  private var phase: String? = null
  private var phaseStartNs = 0L
  private val current = LinkedHashMap<String, Long>()

  var lastFrame: Map<String, Long> = emptyMap()
    private set

  fun beginFrame() {
    current.clear()
    phase = null
  }

  fun markPhase(name: String) {
    endPhase()
    phase = name
    phaseStartNs = System.nanoTime()
  }

  fun endFrame() {
    endPhase()
    lastFrame = LinkedHashMap(current)
  }

  private fun endPhase() {
    phase?.let { current[it] = System.nanoTime() - phaseStartNs }
    phase = null
  }
}
