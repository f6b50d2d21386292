/*
 * Carries back presses from wherever they arrive (the main activity's key handler, the L2 key,
 * the VR activity's controller) to the navigation graph, which collects them with NavBackHandler.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object BackKeyEvents {
    private val gedrueckt = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    /** Jeder Zurück-Druck einmal; ohne Sammler gehen Drücke verloren. */
    val events: SharedFlow<Unit> = gedrueckt.asSharedFlow()

    /** Nicht suspendierend, damit Tastenhandler und der VR-Tick es direkt rufen können. */
    fun emit() {
        gedrueckt.tryEmit(Unit)
    }
}
