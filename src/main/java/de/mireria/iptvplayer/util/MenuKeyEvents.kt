/*
 * Routes the remote's menu key. A screen that wants the key for itself (the player's quick menu)
 * claims it with an owner object and releases it when it leaves; while nobody holds it, the press
 * goes to the navigation graph, which opens the menu.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MenuKeyEvents {
    private val gedrueckt = MutableSharedFlow<Any?>(extraBufferCapacity = 8)

    /** Jeder Druck mit dem Besitzer, der ihn bekommt; null heißt: niemand hält die Taste. */
    val events: SharedFlow<Any?> = gedrueckt.asSharedFlow()

    @Volatile
    private var besitzer: Any? = null

    fun claim(owner: Any) {
        besitzer = owner
    }

    /** Gibt die Taste nur frei, wenn [owner] sie noch hält; ein neuerer Besitzer bleibt. */
    fun release(owner: Any) {
        if (besitzer === owner) besitzer = null
    }

    fun emit() {
        gedrueckt.tryEmit(besitzer)
    }
}
