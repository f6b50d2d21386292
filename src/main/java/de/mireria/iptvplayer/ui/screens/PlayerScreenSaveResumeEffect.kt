/*
 * Saves the playback position when a Compose disposable effect ends, so on-demand content can
 * resume later and its watched state is updated.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenSaveResumeEffect(private val isLive: Boolean, private val currentStreamUrl: String, private val player: ExoPlayer, private val saveResume: (String, Long, Long) -> Unit, private val currentContentKey: String, private val resumeCancelled: MutableState<Boolean>, private val onWatched: (String) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing for live streams, blank URLs, or once resume was cancelled.
        if (!isLive && currentStreamUrl.isNotBlank() && !resumeCancelled.value) {
            val pos = player.currentPosition
            // An unknown or non-positive duration is passed on as 0L.
            val dur = player.duration.takeIf { it > 0 } ?: 0L
            // A position of 0 saves nothing, but the watched check below still runs.
            if (pos > 0) saveResume(currentStreamUrl, pos, dur)
            markWatchedIfDone(isLive, onWatched, currentContentKey, pos, dur)
        }
    }
}
