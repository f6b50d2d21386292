/*
 * When a line connection is denied, this marks auto-connect as denied and then resets the view
 * model's connect state after six seconds.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.LineConnectUiState
import kotlinx.coroutines.delay

internal suspend fun resetDeniedLineConnectWithFlag(
    viewModel: AppViewModel,
    connectState: State<LineConnectUiState>,
    autoConnectDenied: MutableState<Boolean>,
) {
    if (connectState.value !is LineConnectUiState.Denied) return

    autoConnectDenied.value = true
    // If the calling coroutine is cancelled during this wait, the reset is skipped but the flag
    // stays set.
    delay(6_000)
    viewModel.resetLineConnectState()
}
