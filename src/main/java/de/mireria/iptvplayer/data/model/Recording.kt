/*
 * Immutable snapshot of a recording in progress; stopAt, durationSeconds and percent may be null,
 * so readers must handle their absence.
 */
package de.mireria.iptvplayer.data.model

data class Recording(
    val id: String,
    val channelName: String,
    val startedAt: String,
    val stopAt: String?,
    val durationSeconds: Double?,
    val progressSeconds: Double,
    val percent: Int?,
    val teil: Int = 1,
    val wartet: Boolean = false,
)
