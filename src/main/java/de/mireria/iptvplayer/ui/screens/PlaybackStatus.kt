/*
 * What the player screen shows about the playback state, and the helpers PlaybackListener uses for
 * it: track labels, the video format without a decoder, a readable error description, the I/O
 * error codes that get automatic retries, and the retry itself, which waits and then bumps the
 * trigger the screen reloads on.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import java.util.Locale
import kotlinx.coroutines.delay

/** Zustand der Wiedergabe, wie ihn der Player-Bildschirm zeigt. */
internal sealed interface PlaybackStatus {
    data object Buffering : PlaybackStatus
    data object Ready : PlaybackStatus
    data class Retrying(val attempt: Int, val max: Int, val detail: String) : PlaybackStatus
    data class Error(val message: String) : PlaybackStatus
}

/** Netz- und Lesefehler, die zwei automatische Wiederholungen bekommen. */
internal val RETRYABLE_IO_ERRORS = setOf(
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
    PlaybackException.ERROR_CODE_TIMEOUT,
)

/** Anzeigename einer Ton- oder Untertitelspur: Name oder Sprache, dazu die Kanäle. */
internal fun audioTrackLabel(format: Format): String {
    val name = format.label
        ?: format.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.GERMAN).ifEmpty { it } }
        ?: "Spur ${format.id ?: "?"}"
    val kanaele = when (format.channelCount) {
        Format.NO_VALUE -> null
        1 -> "Mono"
        2 -> "Stereo"
        6 -> "5.1"
        8 -> "7.1"
        else -> "${format.channelCount} Kanäle"
    }
    return listOfNotNull(name, kanaele).joinToString(" · ")
}

/** Videoformat, für das kein Dekoder da ist (MIME-Typ), oder null, wenn ein Video spielbar ist. */
internal fun unspielbaresVideoformat(tracks: Tracks): String? {
    val video = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
    if (video.isEmpty() || video.any { it.isSupported }) return null
    return video.first().getTrackFormat(0).let { it.sampleMimeType ?: it.codecs ?: "unbekannt" }
}

/** Fehlertext mit den Ursachen, z. B. "Source error: HTTP 404". */
internal fun PlaybackException.describeFailure(): String =
    generateSequence<Throwable>(this) { it.cause }
        .take(4)
        .mapNotNull { it.message?.takeIf(String::isNotBlank) }
        .distinct()
        .joinToString(": ")
        .ifEmpty { errorCodeName }

/**
 * Wartet kurz (bei belegtem Anbieter länger) und stößt dann über [retryTrigger] ein neues Laden an.
 */
internal suspend fun retryAfterPlayerError(anbieterBelegt: Boolean, retryTrigger: MutableIntState) {
    delay(if (anbieterBelegt) 3_000L else 1_000L)
    retryTrigger.intValue++
}
