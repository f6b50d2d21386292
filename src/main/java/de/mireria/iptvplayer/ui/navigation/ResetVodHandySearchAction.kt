/*
 * Sets vodHandySucheStart to false; the body has no suspension point.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState

internal class ResetVodHandySearchAction(
    private val vodHandySucheStart: MutableState<Boolean>,
) {

    suspend fun execute() {
        vodHandySucheStart.value = false
    }
}
