/*
 * Counts unexpected audio discontinuities reported by the audio sink in a Compose int state and
 * ignores all other sink errors.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink

internal class ZeitspruengeListener(
    private val zeitspruenge: MutableIntState
) : AnalyticsListener {
    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception
    ) {
        // Each occurrence adds one and nothing here resets the count, so the state holds a running
        // total.
        if (audioSinkError is AudioSink.UnexpectedDiscontinuityException) {
            zeitspruenge.intValue++
        }
    }
}
