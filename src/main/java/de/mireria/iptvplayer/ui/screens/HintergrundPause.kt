/*
 * Pauses the player when the screen goes off or the app leaves the foreground, and resumes it on
 * return only if it was this pause that stopped it; a live stream then goes back to the live edge
 * instead of playing on from the old buffer.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.media3.exoplayer.ExoPlayer

internal class HintergrundPause {
    /** Hat [anhalten] den Player angehalten? Nur dann setzt [fortsetzen] fort. */
    private var vonUnsAngehalten = false

    fun anhalten(player: ExoPlayer) {
        if (player.playWhenReady) {
            vonUnsAngehalten = true
            player.pause()
        }
    }

    fun fortsetzen(player: ExoPlayer, isLive: Boolean) {
        if (!vonUnsAngehalten) return
        vonUnsAngehalten = false
        // Live: nicht im alten Puffer weiterspielen, sondern zurück an die Live-Kante.
        if (isLive) player.seekToDefaultPosition()
        player.play()
    }
}
