/*
 * Calls anhalten on hintergrund for every screen-off event, suspending while it collects until the
 * flow completes or the coroutine is cancelled.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import de.mireria.iptvplayer.util.ScreenPowerEvents

internal suspend fun pauseOnScreenOff(hintergrund: HintergrundPause, player: ExoPlayer) {
    ScreenPowerEvents.screenOff.collect {
        hintergrund.anhalten(player)
    }
}
