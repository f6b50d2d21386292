/*
 * Plain record of one program for a channel, bounded by start and stop values.
 */
package de.mireria.iptvplayer.data.model

data class EpgProgram(
    val channelId: String,
    val title: String,
    val descStelle: Int = -1,
    val start: Long,
    val stop: Long,
)
