/*
 * Effect cleanup that detaches messer from the player's video frame metadata listener when the
 * effect leaves composition.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class BildratenDisposable(
    private val player: ExoPlayer,
    private val messer: BildratenMesser,
) : DisposableEffectResult {
    override fun dispose() {
        player.clearVideoFrameMetadataListener(messer)
    }
}
