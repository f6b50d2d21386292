/*
 * Remembers whether the phone search (the search typed on a phone, started from HandyChip) is
 * open, so that the back key closes it before it navigates.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

object HandySucheTracker {
    private val _offen = MutableStateFlow(false)
    val offen: StateFlow<Boolean> = _offen.asStateFlow()

    fun oeffnen() {
        _offen.value = true
    }

    /** Schließt eine offene Handy-Suche; true, wenn eine offen war. */
    fun schliessen(): Boolean = _offen.getAndUpdate { false }
}
