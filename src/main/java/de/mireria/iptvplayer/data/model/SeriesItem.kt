/*
 * One series in the provider's series list: its id, name, cover, category and plot.
 */
package de.mireria.iptvplayer.data.model

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val coverUrl: String?,
    val groupTitle: String,
    val plot: String? = null,
)
