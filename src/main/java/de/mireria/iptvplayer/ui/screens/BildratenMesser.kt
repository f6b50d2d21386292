/*
 * Measures the real frame rate from the presentation timestamps that ExoPlayer reports just before
 * each video frame is rendered. Each callback writes its timestamp into a ring buffer of FENSTER
 * slots, and once the buffer is full the span from the oldest to the newest slot gives the rate.
 * The result is written to a Compose float state, so UI that reads bilderJeSekunde recomposes when
 * it changes. Call vergessen on a channel switch to drop the old window and show 0 again.
 */
package de.mireria.iptvplayer.ui.screens

import android.media.MediaFormat
import androidx.compose.runtime.mutableFloatStateOf
import androidx.media3.common.Format
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

/**
 * Misst die **tatsächliche** Bildrate: ExoPlayer ruft [VideoFrameMetadataListener] für jedes Bild,
 * bevor es gezeigt wird; aus dem Abstand der Zeitstempel der letzten [FENSTER] Bilder wird
 * [bilderJeSekunde] berechnet. Bei einer Lücke oder einem Rücksprung im Zeitstempel beginnt die
 * Messung von selbst neu.
 */
class BildratenMesser : VideoFrameMetadataListener {

    /**
     * Frames collected since the last reset; it selects the ring slot and shows when the window is
     * full.
     */
    private var anzahl = 0
    private val zeiten = LongArray(FENSTER)
    /**
     * Long.MIN_VALUE means no previous frame, so the first frame after a reset is never treated as
     * a jump.
     */
    private var letzte = Long.MIN_VALUE
    /**
     * It is not cleared on a gap, so the last rate stays shown until a new window fills.
     */
    private val gemessen = mutableFloatStateOf(0f)

    /** Gemessene Bildrate in Bildern/s, 0 solange noch nicht sicher. Beobachtbar für Compose. */
    val bilderJeSekunde: Float get() = gemessen.floatValue

    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long, releaseTimeNs: Long, format: Format, mediaFormat: MediaFormat?,
    ) {
        // Nicht strikt monoton (B-Frames) oder Sprung > 0,5 s: erneut sammeln, sonst spiegelt der
        // Schnitt nicht mehr die gleiche Bildrate wider.
        if (letzte != Long.MIN_VALUE && (presentationTimeUs <= letzte || presentationTimeUs - letzte > 500_000L)) {
            // Old timestamps stay in the array, but the window is only evaluated after all FENSTER
            // slots are rewritten.
            anzahl = 0
        }
        letzte = presentationTimeUs
        // Ringpuffer der Präsentationszeitstempel der letzten FENSTER Bilder.
        zeiten[anzahl % FENSTER] = presentationTimeUs
        anzahl++
        if (anzahl >= FENSTER) {
            // After the increment, the newest slot is (anzahl - 1) % FENSTER and the oldest is
            // anzahl % FENSTER; with anzahl = 30 that is slot 29 minus slot 0.
            val abstand = zeiten[(anzahl - 1) % FENSTER] - zeiten[anzahl % FENSTER]
            if (abstand > 0) {
                // The window holds FENSTER - 1 intervals; at 25 fps the span is 29 × 40,000 µs =
                // 1,160,000 µs, and 1,000,000 × 29 / 1,160,000 gives 25.
                val neu = 1_000_000f * (FENSTER - 1) / abstand
                // Nur schreiben, wenn sich die angezeigte Bildrate wirklich ändert, damit kleine
                // Schwankungen keine Neu-Komposition auslösen. Der allererste Messwert wird immer
                // übernommen, damit die Anzeige überhaupt erscheint.
                val alt = gemessen.floatValue
                if (alt <= 1f || fpsText(neu) != fpsText(alt)) gemessen.floatValue = neu
            }
        }
    }

    /** Verwirft den bisherigen Schnitt — für einen Kanalwechsel. */
    fun vergessen() {
        anzahl = 0
        letzte = Long.MIN_VALUE
        gemessen.floatValue = 0f
    }

    private companion object {
        const val FENSTER = 30
    }
}
