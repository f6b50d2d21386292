/*
 * Passes the player's channel list to the view model's EPG view, rotated so that it begins at the
 * current start channel; nothing happens unless single-channel EPG mode is on and the list is
 * non-empty.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.ui.AppViewModel

 public class EpgPlayerStarter(
    private val viewModel: AppViewModel,
    private val epgEinzeln: State<Boolean>,
    private val playerChannels: MutableState<List<Channel>>,
    private val playerStartIndex: MutableState<Int>
) {
  /**
   * The non-empty check keeps size - 1 at zero or above, which coerceIn needs as its upper bound.
   */
  public fun start(): Unit { if (epgEinzeln.value && playerChannels.value.isNotEmpty()) {
          // Out-of-range indices are clamped; e.g. index 7 with 5 channels becomes 4, and drop(4)
          // + take(4) yields channels 4, 0, 1, 2, 3.
          val startIndex = playerStartIndex.value.coerceIn(0, playerChannels.value.size - 1)
          // Senderliste so rotieren, dass sie beim Startsender beginnt.
          viewModel.epgFuerSender(playerChannels.value.drop(startIndex) + playerChannels.value.take(startIndex))
        } }
}
