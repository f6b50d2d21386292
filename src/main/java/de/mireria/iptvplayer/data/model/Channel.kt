/*
 * Serializable record tying a channel's display name, logo and group to its stream URL.
 */
package de.mireria.iptvplayer.data.model

import de.mireria.iptvplayer.data.util.Stereo3dLayout
import kotlinx.serialization.Serializable

/**
 * Only the first five properties are required; the rest default to null, false or zero.
 */
@Serializable
data class Channel(
    val tvgId: String?,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String,
    val streamUrl: String,
    val channelNumber: Int? = null,
    val streamId: String? = null,
    val tvArchive: Boolean = false,
    val tvArchiveDurationDays: Int = 0,
    val stereoLayout: Stereo3dLayout? = null,
)
