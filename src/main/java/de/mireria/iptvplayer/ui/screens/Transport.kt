/*
 * The on-demand transport actions behind the play/pause and seek keys: pausing, ±30 s jumps, the
 * intro skip with its bookkeeping, and the watched mark near the end. Each action also shows the
 * transport bar for a few seconds and hides the intro hint.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import de.mireria.iptvplayer.data.repository.ResumePoint

/** So lange bleibt die Transportleiste nach einer Taste sichtbar. */
internal const val TRANSPORT_SICHTBAR_MS = 4_000L

/** Springt man so kurz nach dem Vorspann-Sprung zurück, war die gemerkte Stelle falsch. */
private const val VORSPANN_IRRTUM_MS = 15_000L

/** Nur Vorwärtssprünge in den ersten Minuten kommen als Vorspann-Ende in Frage. */
private const val VORSPANN_SUCHBEREICH_MS = 10 * 60_000L

private fun zeigeTransport(transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState) {
    transportVisibleUntil.longValue = System.currentTimeMillis() + TRANSPORT_SICHTBAR_MS
    introHintUntil.longValue = 0L
}

internal fun togglePause(
    player: ExoPlayer,
    isPaused: MutableState<Boolean>,
    transportVisibleUntil: MutableLongState,
    introHintUntil: MutableLongState,
) {
    if (player.playWhenReady) player.pause() else player.play()
    isPaused.value = !player.playWhenReady
    zeigeTransport(transportVisibleUntil, introHintUntil)
}

/** Ziel des Vorspann-Sprungs, solange die Folge noch vor dem gemerkten Vorspann-Ende steht. */
internal fun introSkipTargetOrNull(
    isLive: Boolean,
    seriesId: String?,
    resumeOffer: MutableState<ResumePoint?>,
    introEndMs: MutableLongState,
    player: ExoPlayer,
): Long? {
    val ende = introEndMs.longValue
    if (isLive || seriesId == null || resumeOffer.value != null || ende <= 0L) return null
    return ende.takeIf { player.currentPosition < it - 1_000L }
}

internal fun skipIntro(
    player: ExoPlayer,
    isLive: Boolean,
    seriesId: String?,
    resumeOffer: MutableState<ResumePoint?>,
    introEndMs: MutableLongState,
    positionMs: MutableLongState,
    introSkipUsedAt: MutableLongState,
    transportVisibleUntil: MutableLongState,
    introHintUntil: MutableLongState,
) {
    val ziel = introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) ?: return
    player.seekTo(ziel)
    positionMs.longValue = ziel
    introSkipUsedAt.longValue = System.currentTimeMillis()
    zeigeTransport(transportVisibleUntil, introHintUntil)
}

internal fun seekBy(
    player: ExoPlayer,
    seriesId: String?,
    isLive: Boolean,
    clearIntroSkip: (String?) -> Unit,
    positionMs: MutableLongState,
    transportVisibleUntil: MutableLongState,
    introHintUntil: MutableLongState,
    introSkipUsedAt: MutableLongState,
    introEndMs: MutableLongState,
    introCandidateMs: MutableLongState,
    deltaMs: Long,
) {
    val dauer = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: Long.MAX_VALUE
    val ziel = (player.currentPosition + deltaMs).coerceIn(0L, dauer)
    player.seekTo(ziel)
    positionMs.longValue = ziel
    if (!isLive && seriesId != null) {
        val jetzt = System.currentTimeMillis()
        if (deltaMs < 0 && introSkipUsedAt.longValue > 0 && jetzt - introSkipUsedAt.longValue < VORSPANN_IRRTUM_MS) {
            // Gleich nach dem Vorspann-Sprung zurück: die gemerkte Stelle vergessen.
            clearIntroSkip(seriesId)
            introEndMs.longValue = 0L
            introSkipUsedAt.longValue = 0L
        }
        // Wo das Vorspulen am Anfang einer Folge endet, liegt vermutlich das Vorspann-Ende.
        if (deltaMs > 0 && ziel <= VORSPANN_SUCHBEREICH_MS) introCandidateMs.longValue = ziel
    }
    zeigeTransport(transportVisibleUntil, introHintUntil)
}

/** Ab 97 % gilt ein Film oder eine Folge als gesehen. */
internal fun gesehen(positionMs: Long, durationMs: Long) = durationMs > 0 && positionMs >= durationMs * 0.97

internal fun markWatchedIfDone(
    isLive: Boolean,
    onWatched: (String) -> Unit,
    contentKey: String,
    positionMs: Long,
    durationMs: Long,
) {
    if (!isLive && contentKey.isNotBlank() && gesehen(positionMs, durationMs)) {
        onWatched(contentKey)
    }
}
