/*
 * Load state of the series catalogue: loading, loaded with its series, or failed with a message.
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.SeriesItem

sealed class SeriesUiState {
    data object Loading : SeriesUiState()
    data class Loaded(val series: List<SeriesItem>) : SeriesUiState()
    data class Error(val message: String) : SeriesUiState()
}
