/*
 * Stand-in for the IPTV provider's stream files: makes the short media the provider stand-in
 * (XtreamAnbieter) serves. A WAV tone for live channels, an MJPEG/PCM AVI for films and episodes,
 * and an AVI with the header faults that GeflickterAviLeser repairs: movi longer than the file,
 * AVIF_HASINDEX without an index, an audio stream whose dwLength counts samples instead of chunks,
 * an oversized first audio chunk and no key-frame flags.
 */
package stubs.servers

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

object AnbieterMedien {
    private const val RATE = 48_000
    private const val FPS = 25
    private const val BILDER = 60                  // 2,4 s; über OHNE_SCHLUESSELBILD_GRENZE (50)
    private const val PAKET_FRAMES = 1152          // Tonblock je Chunk (24 ms)

    /** 2 s Sinuston, 16 Bit mono. */
    fun wav(hz: Int): ByteArray {
        val pcm = ton(hz, RATE * 2)
        val h = le(44).put("RIFF").putInt(36 + pcm.size).put("WAVE")
            .put("fmt ").putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data").putInt(pcm.size)
        return h.array() + pcm
    }

    /** AVI mit MJPEG-Bildern und PCM-Ton; [kopffehler] baut die Fehler ein, die GeflickterAviLeser flickt. */
    fun avi(kopffehler: Boolean): ByteArray {
        val bilder = (0 until BILDER).map { jpeg(it) }
        // Mit Kopffehlern beginnt der Ton mit einem übergroßen Vorlauf-Paket (5000 Frames).
        val pakete = ArrayList<ByteArray>()
        if (kopffehler) pakete += ton(330, 5000)
        while (pakete.size < BILDER * 1000 / FPS / 24) pakete += ton(330, PAKET_FRAMES, pakete.size * PAKET_FRAMES)
        val tonFrames = pakete.sumOf { it.size / 2 }

        val movi = ByteArrayOutputStream()
        val index = ByteArrayOutputStream()
        fun chunk(id: String, daten: ByteArray, flags: Int) {
            index.write(le(16).put(id).putInt(flags).putInt(4 + movi.size()).putInt(daten.size).array())
            movi.write(le(8).put(id).putInt(daten.size).array())
            movi.write(daten)
            if (daten.size % 2 == 1) movi.write(0)
        }
        var p = 0
        bilder.forEachIndexed { i, b ->
            chunk("00dc", b, if (kopffehler) 0 else 0x10)
            // Ton so verzahnen, dass er mit den Bildern Schritt hält.
            while (p < pakete.size && p * 24 <= i * 1000 / FPS) chunk("01wb", pakete[p++], 0x10)
        }
        while (p < pakete.size) chunk("01wb", pakete[p++], 0x10)

        val breite = 160
        val hoehe = 90
        val avih = le(56).putInt(1_000_000 / FPS).putInt(0).putInt(0).putInt(0x10).putInt(BILDER).putInt(0)
            .putInt(2).putInt(0).putInt(breite).putInt(hoehe).putInt(0).putInt(0).putInt(0).putInt(0)
        val vStrh = le(56).put("vids").put("MJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(FPS).putInt(0)
            .putInt(BILDER).putInt(0).putInt(-1).putInt(0).putShort(0).putShort(0).putShort(breite.toShort()).putShort(hoehe.toShort())
        val vStrf = le(40).putInt(40).putInt(breite).putInt(hoehe).putShort(1).putShort(24).put("MJPG")
            .putInt(breite * hoehe * 3).putInt(0).putInt(0).putInt(0).putInt(0)
        // Fehlerhaft: dwSampleSize 2 und dwLength in Tonframes; Media3 rechnet dwLength als Chunkzahl.
        val aStrh = le(56).put("auds").putInt(0).putInt(0).putInt(0).putInt(0)
            .putInt(if (kopffehler) 1 else PAKET_FRAMES).putInt(RATE).putInt(0)
            .putInt(if (kopffehler) tonFrames else pakete.size).putInt(0).putInt(-1).putInt(if (kopffehler) 2 else 0)
            .putLong(0)
        val aStrf = le(18).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).putShort(0)

        val hdrl = liste("hdrl", teil("avih", avih.array()),
            liste("strl", teil("strh", vStrh.array()), teil("strf", vStrf.array())),
            liste("strl", teil("strh", aStrh.array()), teil("strf", aStrf.array())))
        val moviDaten = movi.toByteArray()
        // Fehlerhaft: movi behauptet 1 MB mehr, als die Datei hat, und das Verzeichnis fehlt.
        val moviListe = le(12).put("LIST").putInt(4 + moviDaten.size + if (kopffehler) 1_000_000 else 0).put("movi").array() + moviDaten
        val rumpf = "AVI ".toByteArray() + hdrl + moviListe + (if (kopffehler) ByteArray(0) else teil("idx1", index.toByteArray()))
        return le(8).put("RIFF").putInt(rumpf.size).array() + rumpf
    }

    private fun ton(hz: Int, frames: Int, ab: Int = 0): ByteArray {
        val b = le(frames * 2)
        for (i in 0 until frames) b.putShort((Math.sin(2 * Math.PI * hz * (ab + i) / RATE) * 6000).toInt().toShort())
        return b.array()
    }

    private fun jpeg(nr: Int): ByteArray {
        val bild = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val g = bild.createGraphics()
        g.color = Color(20, 40, 90)
        g.fillRect(0, 0, 160, 90)
        g.color = Color(240, 170, 40)
        g.fillRect(nr * 160 / BILDER, 30, 16, 30)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(bild, "jpg", it) }.toByteArray()
    }

    private fun teil(id: String, daten: ByteArray): ByteArray =
        le(8).put(id).putInt(daten.size).array() + daten + (if (daten.size % 2 == 1) byteArrayOf(0) else ByteArray(0))

    private fun liste(typ: String, vararg teile: ByteArray): ByteArray {
        val inhalt = teile.fold(typ.toByteArray()) { a, b -> a + b }
        return le(8).put("LIST").putInt(inhalt.size).array() + inhalt
    }

    private fun le(n: Int): ByteBuffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

    private fun ByteBuffer.put(kennung: String): ByteBuffer = put(kennung.toByteArray(Charsets.ISO_8859_1))
}
