/*
 * Detail of a series (or film) from the provider: name, plot, cover and genre, and its episodes
 * as playable channels in season order (groupTitle "Staffel N", channelNumber the episode).
 */
package de.mireria.iptvplayer.data.model

data class VodDetail(
    val name: String,
    val plot: String?,
    val coverUrl: String?,
    val genre: String?,
    val episoden: List<Channel>,
)
