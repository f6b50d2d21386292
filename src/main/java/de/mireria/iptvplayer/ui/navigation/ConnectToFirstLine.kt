/*
 * Picks a saved line and asks the view model to connect to it; the callback makes it the current
 * line and navigates to media_type. The shared autoConnectAttempted flag guards against repeats.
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
    // The line becomes current only once connected, so a pending launcher jump lands on top of media_type.
    viewModel.connectToLine(lineToConnect) { currentLine.value = lineToConnect; navController.navigate("media_type") }
}
