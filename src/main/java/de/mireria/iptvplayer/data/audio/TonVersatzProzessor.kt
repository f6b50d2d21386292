/*
 * Audio processor that shifts the sound against the picture by the audio offset setting: a
 * positive offset holds the sound back in a ring of delayed bytes (silence is inserted to grow
 * it), a negative one drops bytes. Versatzrechnung decides each step; a flush (seek) starts over.
 */
package de.mireria.iptvplayer.data.audio

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
class TonVersatzProzessor : BaseAudioProcessor() {

    /** Gewünschter Versatz in ms; positiv heißt: Ton später. */
    @Volatile
    var versatzMs: Int = 0

    /** Verzögerte Bytes, die ältesten vorn; die ersten [ringBytes] sind belegt. */
    private var ring = ByteArray(0)
    private var ringBytes = 0
    private var eingeschoben = 0
    private var verschluckt = 0
    private var schuld = 0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytesJeFrame = inputAudioFormat.bytesPerFrame
        val ziel = (versatzMs.toLong() * inputAudioFormat.sampleRate / 1000).toInt() * bytesJeFrame
        val schritt = Versatzrechnung.abgleichen(ringBytes, eingeschoben, verschluckt, schuld, ziel)
        // Zu viel Versatz: die ältesten verzögerten Bytes fallen weg.
        System.arraycopy(ring, schritt.mehrWeg, ring, 0, ringBytes - schritt.mehrWeg)
        ringBytes -= schritt.mehrWeg
        verschluckt += schritt.mehrWeg
        eingeschoben += schritt.mehrStille
        schuld = schritt.schuld
        // Schuld aus dem neuen Ton tilgen.
        val weg = minOf(schuld, inputBuffer.remaining()) / bytesJeFrame * bytesJeFrame
        inputBuffer.position(inputBuffer.position() + weg)
        verschluckt += weg
        schuld -= weg
        val neu = inputBuffer.remaining()
        val bedarf = ringBytes + schritt.mehrStille + neu
        if (ring.size < bedarf) ring = ring.copyOf(bedarf)
        // Stille zu zu wenig Versatz, dann der neue Ton; ausgegeben wird so viel, wie hereinkam.
        ring.fill(0, ringBytes, ringBytes + schritt.mehrStille)
        ringBytes += schritt.mehrStille
        inputBuffer.get(ring, ringBytes, neu)
        ringBytes += neu
        replaceOutputBuffer(neu).put(ring, 0, neu).flip()
        System.arraycopy(ring, neu, ring, 0, ringBytes - neu)
        ringBytes -= neu
    }

    override fun onFlush() {
        ringBytes = 0
        eingeschoben = 0
        verschluckt = 0
        schuld = 0
    }

    override fun onReset() {
        ring = ByteArray(0)
    }
}
