/*
 * Live play/pause with a timeshift: the first press pauses live and starts recording the stream
 * to a file, the second plays that file from where live was paused, later presses pause and play
 * inside it. timeshiftSpulen seeks within the file, timeshiftBeenden drops the recording and
 * returns to live.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme
import kotlinx.coroutines.CoroutineScope

internal fun timeshiftTaste(
    url: String,
    player: ExoPlayer,
    context: Context,
    scope: CoroutineScope,
    timeshift: MutableState<TimeshiftAufnahme?>,
    playerView: MutableState<PlayerView?>,
    spielt: MutableState<Boolean>,
    angehalten: MutableState<Boolean>,
    pausiertSeit: MutableLongState,
) {
    val aufnahme = timeshift.value
    when {
        aufnahme == null -> {
            // Live anhalten und ab hier mitschneiden.
            timeshift.value = TimeshiftAufnahme(context, url, scope)
            player.pause()
            angehalten.value = true
            pausiertSeit.longValue = System.currentTimeMillis()
        }
        !spielt.value -> {
            // Das letzte Live-Bild stehen lassen, bis die Aufnahme läuft.
            playerView.value?.setKeepContentOnPlayerReset(true)
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(aufnahme.datei)))
            player.prepare()
            player.play()
            spielt.value = true
            angehalten.value = false
        }
        player.playWhenReady -> {
            player.pause()
            angehalten.value = true
            pausiertSeit.longValue = System.currentTimeMillis()
        }
        else -> {
            player.play()
            angehalten.value = false
        }
    }
}

internal fun timeshiftSpulen(player: ExoPlayer, deltaMs: Long) {
    val dauer = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: Long.MAX_VALUE
    player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, dauer))
}

/** Aufnahme verwerfen und zurück zum Live-Bild. */
internal fun timeshiftBeenden(
    url: String,
    player: ExoPlayer,
    timeshift: MutableState<TimeshiftAufnahme?>,
    spielt: MutableState<Boolean>,
    angehalten: MutableState<Boolean>,
) {
    val aufnahme = timeshift.value ?: return
    timeshift.value = null
    aufnahme.beenden()
    spielt.value = false
    angehalten.value = false
    player.setMediaItem(MediaItem.fromUri(url))
    player.prepare()
    player.play()
}
