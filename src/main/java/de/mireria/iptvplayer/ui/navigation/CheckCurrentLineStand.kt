/*
 * Asks the view model to check the current line's status, and does nothing while no line is
 * selected.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel

internal suspend fun checkCurrentLineStand(
    currentLine: MutableState<Line?>,
    viewModel: AppViewModel,
) {
    currentLine.value?.let { viewModel.pruefeLineStand(it) }
}
