/*
 * Sets seriesHandySucheStart to false; Compose readers of that state then recompose.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

internal class ResetSeriesHandySearchAction(
    private val seriesHandySucheStart: MutableState<Boolean>,
) {

    suspend fun execute() {
        seriesHandySucheStart.value = false
    }
}
