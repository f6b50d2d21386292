/*
 * Picks a saved line and asks the view model to connect to it, navigating to media_type from the
 * callback; the shared autoConnectAttempted flag guards against repeat attempts.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

// Connects once to the last used line, falling back to the first line in the list.
internal suspend fun connectToFirstLine(
    viewModel: AppViewModel,
    autoConnectAttempted: MutableState<Boolean>,
    lines: State<List<Line>>,
    lastLineId: State<String>,
    currentLine: MutableState<Line?>,
    navController: NavHostController,
) {
    val shouldAutoConnect = !autoConnectAttempted.value && lines.value.isNotEmpty()
    if (!shouldAutoConnect) return

    // The flag is set before connecting, so later calls skip even if this connection fails.
    autoConnectAttempted.value = true
    // Example: with lines A and B and lastLineId matching B, B is chosen; an unknown id picks A.
    // first() cannot throw, since emptiness was checked.
    val lineToConnect = lines.value.firstOrNull { it.id == lastLineId.value } ?: lines.value.first()
    currentLine.value = lineToConnect
    viewModel.connectToLine(lineToConnect) { navController.navigate("media_type") }
}
