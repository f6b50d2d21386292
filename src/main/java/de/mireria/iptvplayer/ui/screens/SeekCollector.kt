/*
 * Turns each Boolean from a flow into a 30-second jump, true meaning forward and false backward.
 * It picks timeshiftSpulen, skipIntro or seekBy by stream type and shared state. The long states
 * are only passed through to those helpers.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import de.mireria.iptvplayer.data.repository.ResumePoint

import kotlinx.coroutines.flow.FlowCollector

class SeekCollector(
    private val isLive: Boolean,
    private val timeshiftSpielt: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val seriesId: String?,
    private val introEndMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val introSkipUsedAt: MutableLongState,
    private val transportVisibleUntil: MutableLongState,
    private val introHintUntil: MutableLongState,
    private val clearIntroSkip: (String?) -> Unit,
    private val introCandidateMs: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Live playback only seeks while timeshiftSpielt is set; otherwise the emission is
        // dropped.
        if (isLive && timeshiftSpielt.value) {
            timeshiftSpulen(player, if (value) 30000L else -30000L)
        } else if (!isLive && resumeOffer.value == null) {
            // A forward emission becomes skipIntro whenever introSkipTargetOrNull returns a
            // target. A backward one, or a forward one with no target, falls through to seekBy
            // with ±30000 ms.
            if (value && introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) != null) skipIntro(player, isLive, seriesId, resumeOffer, introEndMs, positionMs, introSkipUsedAt, transportVisibleUntil, introHintUntil)
            else seekBy(player, seriesId, isLive, clearIntroSkip, positionMs, transportVisibleUntil, introHintUntil, introSkipUsedAt, introEndMs, introCandidateMs, if (value) 30000L else -30000L)
        }
    }
}
