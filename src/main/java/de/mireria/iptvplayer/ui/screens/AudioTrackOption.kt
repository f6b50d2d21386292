package de.mireria.iptvplayer.ui.screens

import androidx.media3.common.TrackGroup

/**
 * Eine wählbare Tonspur des Tonspur-Dialogs: Spurgruppe, Index in der Gruppe,
 * Anzeigename und ob sie gerade gewählt ist.
 */
internal data class AudioTrackOption(
    val group: TrackGroup,
    val indexInGroup: Int,
    val label: String,
    val selected: Boolean,
)
