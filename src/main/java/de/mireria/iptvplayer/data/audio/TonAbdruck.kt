/*
 * Collects the fingerprint of the sound being played (IntroFingerprint's loudness bytes, one per
 * 100 ms) from the audio tee, for the first ten minutes after the position neuAb names, so an
 * intro can be marked and found again in the next episode.
 */
package de.mireria.iptvplayer.data.audio

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(UnstableApi::class)
class TonAbdruck : TeeAudioProcessor.AudioBufferSink {
    private var samplesJeFenster = 4800
    private var pcm16 = false
    private var summe = 0.0
    private var anzahl = 0
    private val fenster = ByteArrayOutputStream()

    /** Position (ms), ab der die Fenster zählen. */
    @Volatile
    var startMs = 0L
        private set

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        pcm16 = encoding == C.ENCODING_PCM_16BIT
        samplesJeFenster = (sampleRateHz * IntroFingerprint.FENSTER_MS / 1000).toInt() * channelCount
        summe = 0.0
        anzahl = 0
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (!pcm16) return
        val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        while (b.remaining() >= 2) {
            val x = b.short.toDouble()
            summe += x * x
            if (++anzahl >= samplesJeFenster) {
                synchronized(this) {
                    if (fenster.size() < MAX_FENSTER) fenster.write(IntroFingerprint.lautheit(summe / anzahl).toInt())
                }
                summe = 0.0
                anzahl = 0
            }
        }
    }

    /** Neu beginnen: die folgenden Fenster gehören ab [positionMs]. */
    @Synchronized
    fun neuAb(positionMs: Long) {
        fenster.reset()
        startMs = positionMs
    }

    @Synchronized
    fun abdruck(): ByteArray = fenster.toByteArray()

    private companion object {
        /** Zehn Minuten. */
        const val MAX_FENSTER = 6000
    }
}
