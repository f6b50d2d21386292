/*
 * Fetches one series' detail through XtreamSeriesFetcher using the line and the series id, then
 * writes it into the shared seriesDetail state.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.net.XtreamSeriesFetcher

internal class LoadSeriesDetailAction(
    private val line: Line?,
    private val series: SeriesItem?,
    private val seriesDetail: MutableState<VodDetail?>,
) {

    suspend fun execute() {
        // If either line or series is null, execute returns early and leaves seriesDetail
        // untouched.
        val currentLine = line ?: return
        val currentSeries = series ?: return
        // A failed fetch leaves the detail empty
        seriesDetail.value = runCatching { XtreamSeriesFetcher.fetchDetail(currentLine, currentSeries.seriesId) }.getOrNull()
    }
}
