/*
 * One series in the provider's series list: its id, name, cover, category and plot, and when it
 * last changed (epoch seconds, 0 when unknown).
 */
package de.mireria.iptvplayer.data.model

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val coverUrl: String?,
    val groupTitle: String,
    val plot: String? = null,
    val lastModified: Long = 0,
)
