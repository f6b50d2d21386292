/*
 * Load state of a channel catalogue (live channels or films): loading, loaded with its channels,
 * or failed with a message.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Channel

sealed class ChannelsUiState {
    data object Loading : ChannelsUiState()
    data class Loaded(val channels: List<Channel>) : ChannelsUiState()
    data class Error(val message: String) : ChannelsUiState()
}
