/*
 * Passes the channel list to epgFuerSender on the view model only when epgEinzeln is true at the
 * moment execute runs; otherwise nothing happens.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.AppViewModel

internal class EpgSenderAction(
    private val viewModel: AppViewModel,
    private val guideChannels: List<Channel>,
    private val epgEinzeln: State<Boolean>,
) {

    suspend fun execute() {
        if (epgEinzeln.value) {
            viewModel.epgFuerSender(guideChannels)
        }
    }
}
