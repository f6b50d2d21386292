/*
 * Performs the same denied-state reset as the flagged variant, but sets no flag.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.LineConnectUiState
import kotlinx.coroutines.delay

internal suspend fun resetDeniedLineConnect(
    viewModel: AppViewModel,
    connectState: State<LineConnectUiState>,
) {
    if (connectState.value !is LineConnectUiState.Denied) return
    // The denied state stays visible for six seconds before being cleared.
    delay(6_000)
    viewModel.resetLineConnectState()
}
