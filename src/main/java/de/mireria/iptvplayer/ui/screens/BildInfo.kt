/*
 * Builds the picture info line shown for a playing video: resolution tier, frame rate, video codec
 * and audio codec with channel layout. The frame rate comes preferably from counting rendered
 * frames in the player's decoder counters once per second, and otherwise from the rate declared in
 * the video format. The pure helpers take plain values and need no player, so the counting,
 * rounding and formatting rules can be checked on their own.
 */
package de.mireria.iptvplayer.ui.screens

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Ganze Standard-Raten, auf die eine gezählte Rate gerundet wird. */
private val GANZE_RATEN = floatArrayOf(24f, 25f, 30f, 50f, 60f)

/** Reiner Kern der Bildraten-Zählung (testbar ohne DecoderCounters): gemittelte
 *  Bilderrate zwischen zwei Zählstichproben → auf die nächste Standard-Rate
 *  gerundet (±4 %) oder 0 bei zu wenig Abstand bzw. ohne passende Standard-Rate. */
internal fun gezaehlteRate(bilder: Int, ms: Long): Float {
    // Fewer than 1500 ms between samples gives too coarse a rate, so it is reported as unknown.
    if (bilder <= 0 || ms < 1500) return 0f
    val roh = bilder * 1000f / ms
    // Example: 48 frames in 2000 ms gives 24.0, which lies within 4 % of both 24 and 25; the
    // closer one wins, so 24. A true 23.976 also rounds to 24, so a counted rate is always a whole
    // standard value, and 40 frames/s matches none and gives 0.
    return GANZE_RATEN.filter { abs(roh - it) <= it * 0.04f }
        .minByOrNull { abs(roh - it) } ?: 0f
}

/**
 * Gemittelte Bilder/s direkt aus den Dekoder-Zählern, über ein Fenster aus drei
 * Stichproben im Sekundenabstand.
 *
 * Gemessen wird nur, solange [aktiv] gilt und der Player spielt; sonst wird das
 * Fenster verworfen und die letzte gute Messung bleibt stehen.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun rememberGezaehlteBildrate(player: ExoPlayer, aktiv: Boolean, schluessel: Any?): State<Float> =
    produceState(0f, player, aktiv, schluessel) {
        // Every change of player, aktiv or schluessel restarts this block, so the shown rate drops
        // to 0 instead of keeping the previous stream's value.
        value = 0f
        if (!aktiv) return@produceState
        // Up to three samples one second apart, so first and last span about 2000 ms and clear the
        // 1500 ms minimum in gezaehlteRate.
        val proben = ArrayDeque<Pair<Long, Int>>() // elapsedRealtime → gerenderte Bilder
        while (true) {
            delay(1_000)
            val zaehler = player.videoDecoderCounters
            // Paused or video-less periods would dilute the average, so the window starts over
            // once playback resumes.
            if (zaehler == null || !player.isPlaying) {
                proben.clear()
                continue
            }
            // Refreshes the counters so the rendered count read next reflects the playback
            // thread's latest updates.
            zaehler.ensureUpdated()
            val jetzt = SystemClock.elapsedRealtime() to zaehler.renderedOutputBufferCount
            // A count lower than the previous sample means the counters restarted; keeping the old
            // samples would mix two streams and yield a negative frame difference.
            if (proben.isNotEmpty() && jetzt.second < proben.last().second) {
                proben.clear() // Zähler-Reset (neues Video)
            }
            proben.addLast(jetzt)
            if (proben.size > 3) proben.removeFirst()
            if (proben.size == 3) {
                val (t0, n0) = proben.first()
                // Rate over the whole window: frames rendered since the oldest sample divided by
                // the milliseconds since it.
                val neu = gezaehlteRate(jetzt.second - n0, jetzt.first - t0)
                if (neu > 0f) value = neu // sonst letzte gute Messung halten
            }
        }
    }

/** Reine Formatierung aus Video-Format (+ optionales Ton-Format) — testbar ohne Player. */
internal fun bildInfoText(video: Format?, ton: Format?, bilderJeSekunde: Float): String? {
    // Without a known picture size there is no info line at all, and the result is null.
    if (video == null || video.width <= 0 || video.height <= 0) return null
    val teile = buildList {
        add(aufloesungName(video.width, video.height))
        // Gezählte Rate zuerst, sonst die im Format deklarierte Rate.
        val anzeige = when {
            // A value of 1 or below from either source counts as unknown, so no rate part is
            // added.
            bilderJeSekunde > 1f -> bilderJeSekunde
            video.frameRate > 1f -> video.frameRate
            else -> 0f
        }
        if (anzeige > 0f) add("${fpsText(anzeige)} Bilder/s")
        videoCodecName(video.sampleMimeType)?.let { add(it) }
        ton?.let { tonName(it)?.let { name -> add(name) } }
    }
    // Example: 1920×1080 video at 25 frames/s with H.264 and two-channel AAC gives "1080p · 25
    // Bilder/s · H.264 · AAC Stereo".
    return teile.joinToString(" · ")
}

/** Auflösungsstufe — notfalls reine Pixelangabe. Die Schwellen liegen etwas unter
 *  den Nennwerten, damit leicht abweichende Bildgrößen noch ihrer Stufe zufallen. */
internal fun aufloesungName(breite: Int, hoehe: Int): String = when {
    // Either dimension is enough for a tier, so 1920×800 is still 1080p and 1440×1080 also counts
    // as 1080p.
    breite >= 3800 || hoehe >= 2100 -> "2160p (4K)"
    breite >= 2500 || hoehe >= 1400 -> "1440p"
    breite >= 1900 || hoehe >= 1060 -> "1080p"
    breite >= 1270 || hoehe >= 710 -> "720p"
    // Only the height decides here, so 720×576 is 576p while 640×360 falls through to "640×360".
    hoehe >= 570 -> "576p" // PAL-Raster ab 570 Zeilen
    else -> "$breite×$hoehe"
}

/** Bruchraten (23,976 / 29,97 / 59,94) in Komma-Schreibweise, sonst ganzzahlig gerundet. */
internal fun fpsText(fps: Float): String {
    val bruch = listOf(23.976f to "23,976", 29.97f to "29,97", 59.94f to "59,94")
    // Matches within 0.015 of a fractional rate, so 23.98 shows as "23,976", while 30.0 is rounded
    // to "30".
    bruch.firstOrNull { abs(fps - it.first) < 0.015f }?.let { return it.second }
    return fps.roundToInt().toString()
}

/**
 * Known types get a readable name; any other type loses a leading "video/" and is upper-cased, for
 * example "video/foo" becomes "FOO".
 */
private fun videoCodecName(mime: String?): String? = when (mime) {
    MimeTypes.VIDEO_H264 -> "H.264"
    MimeTypes.VIDEO_H265 -> "H.265"
    MimeTypes.VIDEO_AV1 -> "AV1"
    MimeTypes.VIDEO_VP9 -> "VP9"
    MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
    MimeTypes.VIDEO_MP4V -> "MPEG-4"
    null -> null
    else -> mime.removePrefix("video/").uppercase(Locale.ROOT)
}

private fun tonName(ton: Format): String? {
    // Only a missing audio type hides the audio part; unknown types lose "audio/" and are
    // upper-cased.
    val codec = when (ton.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "Dolby Digital"
        MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> "Dolby Digital Plus"
        MimeTypes.AUDIO_AC4 -> "Dolby AC-4"
        MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L2 -> "MPEG-Ton"
        MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> "DTS"
        MimeTypes.AUDIO_OPUS -> "Opus"
        null -> return null
        else -> ton.sampleMimeType!!.removePrefix("audio/").uppercase(Locale.ROOT)
    }
    // A count of -1 is the format's marker for an unknown value, so only the codec name is shown.
    val kanaele = when (ton.channelCount) {
        1 -> "Mono"
        2 -> "Stereo"
        6 -> "5.1"
        8 -> "7.1"
        Format.NO_VALUE -> null
        else -> "${ton.channelCount} Kanäle"
    }
    // Example: an AC-3 track with six channels gives "Dolby Digital 5.1".
    return listOfNotNull(codec, kanaele).joinToString(" ")
}
