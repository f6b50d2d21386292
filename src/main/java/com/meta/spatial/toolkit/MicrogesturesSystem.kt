/*
 * Turns per-frame microgesture bitmasks into callbacks. Callers register a function with
 * addListener and keep the returned handle to remove it later. Each execute pass visits every
 * local entity with a Microgestures component and checks ten left-hand and right-hand bits in a
 * fixed order. For each bit flagged as changed, it calls every listener with that bit and whether
 * the bit is now set.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.MicrogestureBits
import java.util.concurrent.atomic.AtomicLong

class MicrogesturesSystem : SystemBase() {
    private var currentMicrogestureState: Int = 0

    private val listenerIdCounter = AtomicLong(0L)
    private val listeners = mutableMapOf<Long, (Int, Boolean) -> kotlin.Unit>()

    fun addListener(listener: (Int, Boolean) -> kotlin.Unit): MicrogestureListenerHandle {
      // Ids start at 1 and only grow, so an old handle never matches a later listener.
      val id = listenerIdCounter.incrementAndGet()
      listeners[id] = listener
      return MicrogestureListenerHandle(id)
    }

    fun removeListener(handle: MicrogestureListenerHandle): Boolean {
      // False means the handle was never registered or was already removed.
      return listeners.remove(handle.id) != null
    }

    override fun execute() {
        Query.where { has(Microgestures.id) }
            .filter { isLocal() }
            .eval()
            .forEach {
                val microgestures = it.getComponent<Microgestures>()
                val changedMicrogestures = microgestures.changedMicrogestures
                // This is overwritten per entity, so after the pass it holds the last visited
                // entity's state.
                currentMicrogestureState = microgestures.microgestureState

                val changedAndStillSet = changedMicrogestures and currentMicrogestureState
                val changedAndNotSet = changedMicrogestures and currentMicrogestureState.inv()

                // check to see which microgestures changed and are on vs off
                // then, notify every listener
                for (microgestureBit in
                    listOf(
                        MicrogestureBits.LeftMicrogestureSwipeLeft,
                        MicrogestureBits.LeftMicrogestureSwipeRight,
                        MicrogestureBits.LeftMicrogestureSwipeForward,
                        MicrogestureBits.LeftMicrogestureSwipeBack,
                        MicrogestureBits.LeftMicrogestureTapThumb,
                        MicrogestureBits.RightMicrogestureSwipeLeft,
                        MicrogestureBits.RightMicrogestureSwipeRight,
                        MicrogestureBits.RightMicrogestureSwipeForward,
                        MicrogestureBits.RightMicrogestureSwipeBack,
                        MicrogestureBits.RightMicrogestureTapThumb)) {

                    // if this bit changed, then call the listeners
                    if ((changedMicrogestures and microgestureBit) != 0) {
                        // For example, if two listed bits both appear in the changed mask but only
                        // the first is in the state mask, listeners get the first bit with true
                        // and the second with false. Unchanged bits produce no call.
                        val state = (currentMicrogestureState and microgestureBit) != 0
                        for (listener in listeners.values) listener.invoke(microgestureBit, state)
                    }
                }
            }
    }
}
