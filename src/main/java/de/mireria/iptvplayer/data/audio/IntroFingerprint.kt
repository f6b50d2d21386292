/*
 * Audio fingerprint of an intro: one loudness byte per 100 ms window of the sound. match slides a
 * stored intro fingerprint over the fingerprint of the episode playing now and returns where the
 * intro ends in it, compared by the rise and fall of loudness so the volume level does not matter.
 */
package de.mireria.iptvplayer.data.audio

import kotlin.math.abs
import kotlin.math.ln

object IntroFingerprint {
    /** Länge eines Fensters in ms. */
    const val FENSTER_MS = 100L

    /** Ein gespeicherter Abdruck umfasst die letzten 10 s des Vorspanns. */
    const val ABDRUCK_FENSTER = 100

    /** Mittlere Abweichung der Lautheitsänderung je Fenster, bis zu der der Vorspann als gefunden gilt. */
    private const val GRENZE = 3

    /** Lautheit eines Fensters aus der mittleren Energie der Samples (16 Bit): 4 Stufen je Verdopplung. */
    fun lautheit(mittlereEnergie: Double): Byte =
        (4 * ln(1 + mittlereEnergie) / ln(2.0)).toInt().coerceIn(0, 127).toByte()

    /** Ende des gespeicherten Vorspanns im aktuellen Abdruck (ms ab dessen Anfang), oder null. */
    fun match(stored: ByteArray, current: ByteArray): Long? {
        // Ein stiller oder zu kurzer Abdruck passt überall: nichts finden.
        if (stored.size < 20 || current.size < stored.size || stored.distinct().size < 4) return null
        var beste = Int.MAX_VALUE
        var besteStelle = -1
        for (o in 0..current.size - stored.size) {
            var summe = 0
            for (i in 1 until stored.size) {
                summe += abs((stored[i] - stored[i - 1]) - (current[o + i] - current[o + i - 1]))
                if (summe >= beste) break
            }
            if (summe < beste) {
                beste = summe
                besteStelle = o
            }
        }
        return if (beste <= GRENZE * (stored.size - 1)) (besteStelle + stored.size) * FENSTER_MS else null
    }
}
