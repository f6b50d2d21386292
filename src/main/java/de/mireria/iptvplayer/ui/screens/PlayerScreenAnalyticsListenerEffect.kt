/*
 * Detaches horcher from the player when the Compose effect is disposed, so the player no longer
 * calls it after the screen leaves.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

internal class PlayerScreenAnalyticsListenerEffect(private val player: ExoPlayer, private val horcher: AnalyticsListener) : DisposableEffectResult {
    override fun dispose() {
        player.removeAnalyticsListener(horcher)
    }
}
