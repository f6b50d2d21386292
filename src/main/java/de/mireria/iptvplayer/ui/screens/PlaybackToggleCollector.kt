/*
 * Routes each play/pause emission from a Unit flow by a stream type fixed at construction. Live
 * streams go to timeshiftTaste with the player, the scope and the shared timeshift states; other
 * streams go to togglePause. isLive and currentStreamUrl are captured once, while the MutableState
 * values are read on every emission, so a new collector is needed whenever the stream changes.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class PlaybackToggleCollector(
    private val isLive: Boolean,
    private val currentStreamUrl: String,
    private val player: ExoPlayer,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val timeshift: MutableState<TimeshiftAufnahme?>,
    private val playerViewRef: MutableState<PlayerView?>,
    private val timeshiftSpielt: MutableState<Boolean>,
    private val timeshiftAngehalten: MutableState<Boolean>,
    private val timeshiftPausiertSeit: MutableLongState,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val isPaused: MutableState<Boolean>,
    private val transportVisibleUntil: MutableLongState,
    private val introHintUntil: MutableLongState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (isLive) {
            timeshiftTaste(currentStreamUrl, player, context, coroutineScope, timeshift, playerViewRef, timeshiftSpielt, timeshiftAngehalten, timeshiftPausiertSeit)
        } else if (!isLive && resumeOffer.value == null) {
            togglePause(player, isPaused, transportVisibleUntil, introHintUntil)
        }
    }
}
