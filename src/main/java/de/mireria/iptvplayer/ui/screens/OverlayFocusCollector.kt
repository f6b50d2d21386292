/*
 * Opens the quick menu in response to each emission from a Unit flow. It reads and writes Compose
 * state holders shared with the screen, so every check sees the values the UI currently draws
 * from.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

class OverlayFocusCollector(
    private val showChannelList: MutableState<Boolean>,
    private val epgOverlayOpen: MutableState<Boolean>,
    private val epgGridOpen: MutableState<Boolean>,
    private val volumeOverlayOpen: MutableState<Boolean>,
    private val tonVersatzOverlayOpen: MutableState<Boolean>,
    private val audioTrackOverlayOpen: MutableState<Boolean>,
    private val subtitleOverlayOpen: MutableState<Boolean>,
    private val recordMenuState: MutableState<RecordMenuState>,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val quickMenuOpen: MutableState<Boolean>,
    private val transportFocus: MutableState<Int?>,
    private val quickMenuHighlight: MutableIntState,
) : FlowCollector<Unit> {
    // Opens the quick menu only when no other overlay is showing.
    override suspend fun emit(value: Unit) {
        // Any other overlay blocks the menu: a record menu in any state but RecordMenuState.Closed
        // counts as open, and so does a non-null resumeOffer.
        val anderesOffen = showChannelList.value || epgOverlayOpen.value || epgGridOpen.value || volumeOverlayOpen.value || tonVersatzOverlayOpen.value || audioTrackOverlayOpen.value || subtitleOverlayOpen.value || recordMenuState.value !is RecordMenuState.Closed || resumeOffer.value != null
        // An already open menu is left alone, so repeated emissions do not reset its highlight.
        if (!anderesOffen && !quickMenuOpen.value) {
            transportFocus.value = null
            quickMenuHighlight.intValue = 0
            quickMenuOpen.value = true
        }
    }
}
