/*
 * Triggers lazy loading of the VOD or series list for the selected tab. The call is skipped
 * entirely when there is no line or while edit mode is on.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

/**
 * Laedt den Inhalt des gewaehlten [MediaTab] bei Bedarf, solange eine Line gesetzt ist
 * und der Editiermodus nicht aktiv ist.
 */
internal suspend fun loadTabContentIfNeeded(
    line: Line?,
    viewModel: AppViewModel,
    editMode: MutableState<Boolean>,
    selectedTab: MutableState<MediaTab>,
) {
    if (line == null || editMode.value) return
    when (selectedTab.value) {
        MediaTab.VOD -> viewModel.loadVodIfNeeded(line)
        MediaTab.SERIES -> viewModel.loadSeriesListIfNeeded(line)
        // Live channels need no load here.
        MediaTab.LIVE -> Unit
    }
}
