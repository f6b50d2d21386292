/*
 * Calls fortsetzen on hintergrund for each emitted event, but only while the player's lifecycle is
 * at least STARTED.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackResumeCollector(
    private val playerLifecycle: LifecycleOwner,
    private val hintergrund: HintergrundPause,
    private val player: ExoPlayer,
    private val isLive: Boolean
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Events that arrive below STARTED, such as in CREATED, are dropped rather than queued, so
        // they never cause a later resume.
        if (playerLifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            hintergrund.fortsetzen(player, isLive)
        }
    }
}
