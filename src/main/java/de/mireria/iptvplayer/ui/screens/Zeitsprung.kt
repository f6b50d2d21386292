/*
 * Decides whether a time-jump reset must be followed by a fresh load. It compares frame counts, or
 * failing those the playback position, from before and after the jump.
 */
package de.mireria.iptvplayer.ui.screens

import kotlin.math.abs

internal const val ZEITSPRUNG_PRUEF_MS = 3_000L

internal const val ZEITSPRUNG_SPERRE_MS = 15_000L

/**
 * Muss der Zeitsprung-Reset mit einem frischen Laden nachgelegt werden?
 *
 * Ja, solange der Player noch lädt. Nein, wenn er nicht spielt. Sonst ja, wenn seit dem
 * Sprung weniger als 10 neue Bilder kamen bzw. sich die Position um weniger als 1000 ms
 * bewegt hat.
 */
internal fun nachSprungNeuLaden(n: NachSprung): Boolean {
    // Loading is checked first, so a player that is still loading always gets a reload, even if it
    // is not playing.
    if (n.laedt) return true
    if (!n.spielt) return false
    val vorher = n.bilderVorher
    val jetzt = n.bilderJetzt
    // Frame counts are used only when both are known and did not go backwards. For example, 120
    // before and 125 now gives 5 < 10, so the player reloads.
    if (vorher != null && jetzt != null && jetzt >= vorher) return jetzt - vorher < 10
    // Keine brauchbaren Bildzahlen: grober Positionsabgleich.
    return abs(n.positionJetzt - n.positionVorher) < 1_000
}
