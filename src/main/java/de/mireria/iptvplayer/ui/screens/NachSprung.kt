/*
 * Snapshot of the player before and after a time-jump reset, the input of nachSprungNeuLaden:
 * loading and playing flags, rendered frame counts (null when unknown) and positions.
 */
package de.mireria.iptvplayer.ui.screens

internal data class NachSprung(
    val laedt: Boolean,
    val spielt: Boolean,
    val bilderVorher: Int?,
    val bilderJetzt: Int?,
    val positionVorher: Long,
    val positionJetzt: Long,
)
