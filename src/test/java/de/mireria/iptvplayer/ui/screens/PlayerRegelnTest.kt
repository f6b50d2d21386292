/*
 * Regeln, auf denen der Player ruht: das EPG-Raster holt vergangene Sendungen mit Archiv nach und
 * schaltet sonst um, die Archiv-Adresse folgt dem Schema des Anbieters, der Vorspann-Abdruck wird
 * im Ton wiedergefunden (Stille nicht), und der Ton-Versatz verzögert und holt wieder auf.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import de.mireria.iptvplayer.data.audio.IntroFingerprint
import de.mireria.iptvplayer.data.audio.TonVersatzProzessor
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRegelnTest {
    /**
     * archiv has an archive and a /live/ stream URL. ohneArchiv is the same URL with other ids and
     * no archive.
     */
    private val archiv = Channel("ard.de", "Das Erste", null, "", "http://h:8080/live/demo/geheim/101.ts", streamId = "101", tvArchive = true)
    private val ohneArchiv = archiv.copy(tvgId = "sat1.de", name = "Sat.1", streamId = "103", tvArchive = false)
    /**
     * vorbei covers 1 000 000 to 1 900 000 ms, and laeuft follows directly until 7 300 000 ms. The
     * sat1.de channel gets a copy of vorbei.
     */
    private val vorbei = EpgProgram("ard.de", "Tagesschau", start = 1_000_000L, stop = 1_900_000L)
    private val laeuft = EpgProgram("ard.de", "Tatort", start = 1_900_000L, stop = 7_300_000L)
    private val epg = mapOf("ard.de" to listOf(laeuft, vorbei), "sat1.de" to listOf(vorbei.copy(channelId = "sat1.de")))

    /**
     * Calls activateGridSelection for grid channel kanal at time zeit. It returns the current
     * channel, the channel index held for catch-up, and the catch-up program. The start values 5,
     * -1 and null make every change visible, and the grid must end up closed in each case.
     */
    private fun waehle(kanal: Int, zeit: Long): Triple<Int, Int, EpgProgram?> {
        val aktuell = mutableIntStateOf(5)
        val nachholFuer = mutableIntStateOf(-1)
        val nachhol = mutableStateOf<EpgProgram?>(null)
        val offen = mutableStateOf(true)
        activateGridSelection(listOf(archiv, ohneArchiv), mutableIntStateOf(kanal), epg, mutableLongStateOf(zeit),
            mutableLongStateOf(2_000_000L), aktuell, nachholFuer, nachhol, offen)
        assertFalse(offen.value)
        return Triple(aktuell.intValue, nachholFuer.intValue, nachhol.value)
    }

    @Test
    fun rasterHoltVergangenesMitArchivNachUndSchaltetSonstUm() {
        // At 1 500 000 ms the archive channel is inside vorbei, so it is caught up. At 2 500 000
        // ms it is inside laeuft, so it only switches. Channel 1 has no archive, so it only
        // switches.
        assertEquals(Triple(0, 0, vorbei), waehle(0, 1_500_000L))
        assertEquals(Triple(0, -1, null), waehle(0, 2_500_000L))
        assertEquals(Triple(1, -1, null), waehle(1, 1_500_000L))
    }

    @Test
    fun archivAdresseNachDemSchemaDesAnbieters() {
        val zone = TimeZone.getDefault()
        // The expected date text holds only for UTC, and the old zone comes back in finally even
        // if the assertion fails. vorbei starts 1 000 000 ms after the epoch, at 00:16:40 UTC, and
        // lasts 900 000 ms, which is 15 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("http://h:8080/timeshift/demo/geheim/15/1970-01-01:00-16/101.ts", catchUpUrl(archiv, vorbei))
        } finally {
            TimeZone.setDefault(zone)
        }
        // The same program on a /movie/ stream URL yields no catch-up address.
        assertNull(catchUpUrl(archiv.copy(streamUrl = "http://h/movie/demo/geheim/201.avi"), vorbei))
    }

    @Test
    fun vorspannAbdruckWirdImTonWiedergefunden() {
        // Seed 7 gives the same sound and the same random print on every run. The sound bytes lie
        // between 20 and 59.
        val zufall = Random(7)
        val ton = ByteArray(600) { (20 + zufall.nextInt(40)).toByte() }
        // Leiser abgespielt: jede Lautheit 6 Stufen tiefer, der Verlauf bleibt.
        val gemerkt = ByteArray(IntroFingerprint.ABDRUCK_FENSTER) { (ton[250 + it] + 6).toByte() }
        // The expected match is the end of the copied stretch: index 250 plus ABDRUCK_FENSTER
        // windows, times FENSTER_MS.
        assertEquals((250L + IntroFingerprint.ABDRUCK_FENSTER) * IntroFingerprint.FENSTER_MS, IntroFingerprint.match(gemerkt, ton))
        // A constant print, as from silence, and an unrelated random print must both find nothing.
        assertNull(IntroFingerprint.match(ByteArray(IntroFingerprint.ABDRUCK_FENSTER) { 3 }, ton))
        assertNull(IntroFingerprint.match(ByteArray(IntroFingerprint.ABDRUCK_FENSTER) { zufall.nextInt(60).toByte() }, ton))
    }

    private fun TonVersatzProzessor.gib(werte: ShortArray): ShortArray {
        // Writes the samples as 16-bit values in native order into a direct buffer. flip lets
        // queueInput read from the start, and all output is read back as shorts.
        val ein = ByteBuffer.allocateDirect(werte.size * 2).order(ByteOrder.nativeOrder())
        werte.forEach { ein.putShort(it) }
        ein.flip()
        queueInput(ein)
        val aus = getOutput().order(ByteOrder.nativeOrder()).asShortBuffer()
        return ShortArray(aus.remaining()).also { aus.get(it) }
    }

    @Test
    fun tonVersatzVerzoegertUndHoltWiederAuf() {
        val p = TonVersatzProzessor()
        // 1000 Bilder/s mono: 1 ms sind 1 Sample.
        p.configure(AudioProcessor.AudioFormat(1000, 1, C.ENCODING_PCM_16BIT))
        // An AudioProcessor uses a new configuration only after flush.
        p.flush()
        p.versatzMs = 3
        // At 3 samples of delay, three zeros come first and the output stays as long as the input,
        // so samples 3, 4 and 5 are held back.
        assertArrayEquals(shortArrayOf(0, 0, 0, 1, 2), p.gib(shortArrayOf(1, 2, 3, 4, 5)))
        // Zurück auf 0: die drei verzögerten Samples fallen weg, der Ton ist wieder gleichauf.
        p.versatzMs = 0
        assertArrayEquals(shortArrayOf(6, 7), p.gib(shortArrayOf(6, 7)))
        // Ton früher: zwei Samples werden verschluckt.
        p.versatzMs = -2
        assertArrayEquals(shortArrayOf(10), p.gib(shortArrayOf(8, 9, 10)))
    }
}
