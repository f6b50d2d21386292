/*
 * Turns ExoPlayer callbacks into Compose state for the playback screen. Reaching READY closes a
 * pending zap-time measurement and resets the automatic retry budget, while ENDED bumps a counter
 * that observers can key on. Track changes republish the audio and subtitle choices as flat
 * per-track lists. onPlayerError first steps through the entries of that audio list on audio
 * decode errors, then spends up to two retries on listed I/O or live container errors, and
 * otherwise shows the error. Every error path also adds a PlaybackErrorEvent to
 * PlaybackErrorDiagnostics, naming the channel at currentIndex.
 */
package de.mireria.iptvplayer.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import de.mireria.iptvplayer.util.ZapDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The listener keeps no state of its own: counters, flags and lists are the caller's Compose state
 * objects, so every write here is visible to the screen, and the passed player is the one whose
 * track parameters are changed and prepared on errors.
 */
internal class PlaybackListener(
    private val zapStartedAt: MutableLongState,
    private val fastZap: Boolean,
    private val autoRetriesUsed: MutableIntState,
    private val endedTrigger: MutableIntState,
    private val playbackStatus: MutableState<PlaybackStatus>,
    private val audioTracks: MutableState<List<AudioTrackOption>>,
    private val subtitleTracks: MutableState<List<AudioTrackOption>>,
    private val subtitlesDisabled: MutableState<Boolean>,
    private val videoFormatOhneDecoder: MutableState<String?>,
    private val player: ExoPlayer,
    private val channels: List<Channel>,
    private val isLive: Boolean,
    private val coroutineScope: CoroutineScope,
    private val audioGivenUp: MutableState<Boolean>,
    private val failedAudioTracks: MutableIntState,
    private val audioGivenUpNotice: MutableState<Boolean>,
    private val currentIndex: MutableIntState,
    private val pendingSeekMs: MutableState<Long>,
    private val retryTrigger: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // A zapStartedAt of 0 means no measurement is pending, and clearing it after
                // recording keeps a later READY, such as one after rebuffering, from counting as
                // another zap.
                if (zapStartedAt.longValue != 0L) {
                    // Elapsed realtime is monotonic, so the difference is the time from zap start
                    // to READY; for example, a start at 10000 and READY at 10850 records 850 ms.
                    ZapDiagnostics.record(SystemClock.elapsedRealtime() - zapStartedAt.longValue, fastZap)
                    zapStartedAt.longValue = 0L
                }
                // Because of this reset the two-retry limit in onPlayerError applies to each run
                // of failures, and a later error after recovery again gets two attempts.
                autoRetriesUsed.intValue = 0
            }

            // Incrementing instead of setting a flag gives every end a new value, so an observer
            // keyed on the counter fires again on repeated ends.
            Player.STATE_ENDED -> endedTrigger.intValue++
        }
        // Only BUFFERING and READY change the status, while IDLE and ENDED keep the previous
        // value, so a Retrying or Error status set in onPlayerError is not overwritten when the
        // player goes idle.
        playbackStatus.value =
            when (state) {
                Player.STATE_BUFFERING -> PlaybackStatus.Buffering
                Player.STATE_READY -> PlaybackStatus.Ready
                else -> playbackStatus.value
            }
    }

    /**
     * Every group of the given type is flattened into one list, so a list position is not a group
     * index. For example, groups with 2 and 1 tracks give positions 0, 1 and 2, and position 2 is
     * index 0 in the second group.
     */
    private fun Tracks.tracksOf(trackType: Int): List<AudioTrackOption> =
        groups
            .filter { it.type == trackType }
            .flatMap { group ->
                // Jede Spur einer Gruppe einzeln aufführen, nicht nur die Gruppe.
                (0 until group.length).map { index ->
                    AudioTrackOption(
                        group = group.mediaTrackGroup,
                        indexInGroup = index,
                        label = audioTrackLabel(group.getTrackFormat(index)),
                        selected = group.isTrackSelected(index)
                    )
                }
            }

    override fun onTracksChanged(tracks: Tracks) {
        audioTracks.value = tracks.tracksOf(C.TRACK_TYPE_AUDIO)
        subtitleTracks.value = tracks.tracksOf(C.TRACK_TYPE_TEXT)
        // Subtitles count as disabled when no text track is selected, which also covers the case
        // of no text tracks at all.
        subtitlesDisabled.value = subtitleTracks.value.none { it.selected }
        videoFormatOhneDecoder.value = unspielbaresVideoformat(tracks)
    }

    // Bei Audio-Decoderfehlern auf die nächste Audiospur ausweichen, sonst
    // automatisch wiederholen oder den Fehler anzeigen.
    override fun onPlayerError(error: PlaybackException) {
        val code = error.errorCodeName
        val detail = error.describeFailure()
        // Only renderer errors qualify, and only when the failing format has an audio MIME type
        // and the code is a decoder init, decoding or unsupported-format failure. A null renderer
        // format is not audio, so such errors go to the retry path.
        val audioDecodeFehler =
            error is ExoPlaybackException &&
                error.type == ExoPlaybackException.TYPE_RENDERER &&
                MimeTypes.isAudio(error.rendererFormat?.sampleMimeType) &&
                (
                    error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    )
        // Once audioGivenUp is set, later audio decode errors are no longer redirected and go to
        // the retry or error path instead.
        if (audioDecodeFehler && !audioGivenUp.value) {
            // failedAudioTracks works as a position in the flattened audioTracks list: at 0 the
            // next attempt targets position 1, and the count only advances when that position
            // exists.
            val naechste = failedAudioTracks.intValue + 1
            val naechsteSpur = audioTracks.value.getOrNull(naechste)
            if (naechsteSpur != null) {
                failedAudioTracks.intValue = naechste
                // The override replaces any earlier audio override, so only one forced audio track
                // is active at a time.
                player.trackSelectionParameters =
                    player.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(naechsteSpur.group, naechsteSpur.indexInGroup)
                        ).build()
            } else {
                // Keine weitere Tonspur: Ton komplett abschalten.
                audioGivenUp.value = true
                audioGivenUpNotice.value = true
                // Disabling the audio track type lets the player prepare again without audio
                // output, so the video can continue.
                player.trackSelectionParameters =
                    player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        .build()
                PlaybackErrorDiagnostics.record(
                    PlaybackErrorEvent(
                        timestampMs = System.currentTimeMillis(),
                        channelName = channels.getOrNull(currentIndex.intValue)?.name
                            .orEmpty(),
                        isLive = isLive,
                        errorCode = code,
                        detail = "Keine abspielbare Tonspur, Ton abgeschaltet · $detail"
                    )
                )
            }
            // The error has stopped playback, and prepare restarts loading with the updated track
            // selection parameters.
            player.prepare()
            if (naechsteSpur != null) PlaybackErrorDiagnostics.record(
                PlaybackErrorEvent(
                    timestampMs = System.currentTimeMillis(),
                    channelName = channels.getOrNull(currentIndex.intValue)?.name
                        .orEmpty(),
                    isLive = isLive,
                    errorCode = code,
                    detail = "Tonspur nicht abspielbar, weiche aus · $detail"
                )
            )
            return
        } else {
            // On live streams, a container-unsupported parsing error is also treated as retryable,
            // and this flag is passed on to retryAfterPlayerError.
            val anbieterBelegt =
                isLive && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            // The first failure records attempt 1 of 2 and the second records attempt 2 of 2. A
            // third failure before READY resets autoRetriesUsed goes to the error status.
            if ((error.errorCode in RETRYABLE_IO_ERRORS || anbieterBelegt) &&
                autoRetriesUsed.intValue < 2
            ) {
                // Bis zu zwei automatische Wiederholungen.
                val versuch = autoRetriesUsed.intValue + 1
                autoRetriesUsed.intValue = versuch
                // Live streams restart at 0, while other streams store the current position
                // clamped to at least 1 ms, so a failure at 0 ms stores 1 and the stored value is
                // never 0 for them.
                pendingSeekMs.value = if (isLive) 0L else player.currentPosition.coerceAtLeast(1L)
                playbackStatus.value = PlaybackStatus.Retrying(versuch, 2, detail)
                PlaybackErrorDiagnostics.record(
                    PlaybackErrorEvent(
                        timestampMs = System.currentTimeMillis(),
                        channelName = channels.getOrNull(currentIndex.intValue)?.name
                            .orEmpty(),
                        isLive = isLive,
                        errorCode = code,
                        detail = "$detail · automatischer Versuch $versuch von 2"
                    )
                )
                // The retry runs asynchronously in the caller's scope so that this callback
                // returns at once, and retryTrigger is handed to it.
                coroutineScope.launch {
                    retryAfterPlayerError(anbieterBelegt, retryTrigger)
                }
                return
            }
        }
        // Any error not handled above ends here, including audio decode errors after audioGivenUp
        // and retryable errors once both attempts are used; the status text joins the error code
        // name and the description.
        playbackStatus.value = PlaybackStatus.Error("$code · $detail")
        PlaybackErrorDiagnostics.record(
            PlaybackErrorEvent(
                timestampMs = System.currentTimeMillis(),
                channelName = channels.getOrNull(currentIndex.intValue)?.name.orEmpty(),
                isLive = isLive,
                errorCode = code,
                detail = detail
            )
        )
    }
}
