/* Aufnahmen gegen den Aufnahme-Server-Stand-in, mit Streams vom Anbieter-Stand-in. */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.download.DownloadQueue
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.navigation.RecordingStartAction
import de.mireria.iptvplayer.util.ColorKey
import de.mireria.iptvplayer.util.ZapDiagnostics
import java.time.Duration
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.AufnahmeServer
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
class AufnahmenTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val aufnahmen = AufnahmeServer(Files.createTempDirectory("aufnahmen").toFile()).starten()
    private val vorher = RecordingApi.server.also { RecordingApi.server = aufnahmen.adresse }

    private var fenster: ActivityScenario<MainActivity>? = null

    @After
    fun aufraeumen() {
        // Schließen gibt auch die Menü-Taste frei, die ein offener Player für sich hält.
        fenster?.close()
        RecordingApi.server = vorher
        aufnahmen.stoppen()
    }

    /** Startet mit der Demo-Line, mit dem Launcher-Auftrag [ziel] im Start-Intent wie von einer Verknüpfung. */
    private fun starten(ziel: String?) {
        runBlocking {
            LineRepository(context).addLine(DEMO)
            LineRepository(context).setLastLineId(DEMO.id)
        }
        fenster = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra(LauncherSprung.EXTRA_ZIEL, ziel))
        if (ziel == null) warte { sichtbar("Live TV") }
    }

    /** Wartet mit laufender Uhr und Hauptschleife (der Player braucht beide). */
    private fun warte(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            regel.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun sichtbar(text: String) = regel.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun klick(text: String) {
        warte { sichtbar(text) }
        regel.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    /** Wählt [eintrag] und wartet, bis der Player läuft (seine Umschaltzeit ist gemessen). */
    private fun spielen(eintrag: String) {
        val zaps = ZapDiagnostics.messungen.value.size
        klick(eintrag)
        warte { ZapDiagnostics.messungen.value.size > zaps }
    }

    private fun stream(id: Int) = "${anbieter.adresse}/live/demo/geheim/$id.ts"

    @Test
    fun laufendeAufnahmeStoppenUndDannBeendetUndAlsDatei() {
        runBlocking { RecordingApi.startRecording("tagesschau24", stream(110), System.currentTimeMillis() + 600_000) }
        starten("aufnahmen")
        warte { sichtbar("Läuft seit") }
        // Der Kaltstart endet auf den Aufnahmen, nicht auf media_type.
        regel.waitForIdle()
        assertFalse(sichtbar("Live TV"))
        regel.onNodeWithText("Laufend").assertExists()
        // OK auf der laufenden Aufnahme stoppt sie; danach steht sie unter "Beendet" und als Datei.
        regel.onNodeWithText("Läuft seit", substring = true).performScrollTo().performClick()
        warte { sichtbar("Gestoppt nach") }
        warte { sichtbar("Video · ") }
        warte { !sichtbar("Läuft seit") }
        regel.onNodeWithText("Dateien").assertExists()
    }

    @Test
    fun menueOeffnetDieAufnahmen() {
        starten(null)
        klick("Menü")
        klick("Aufnahmen")
        warte { sichtbar("Keine Aufnahmen") }
    }

    @Test
    fun rotImPlayerNimmtDieSendungAusDemEpgAuf() {
        starten(null)
        klick("Live TV")
        klick("DE | Nachrichten")
        spielen("10  tagesschau24")
        ColorKey.emit(ColorKey.RED)
        warte { sichtbar("Endzeit eingeben") && sichtbar("bis ") }
        // Die erste Zeile ist die laufende Sendung; aufgenommen wird bis zu ihrem Ende.
        val bis = regel.onAllNodes(hasText("bis ", substring = true)).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].first { it.text.startsWith("bis ") }.text
        // Die Rückmeldung steht sechs Sekunden: ab hier läuft die Uhr nur noch mit warte.
        regel.mainClock.autoAdvance = false
        regel.onAllNodes(hasText("bis ", substring = true))[0].performClick()
        warte { sichtbar("Aufnahme läuft $bis") }
        val laufend = runBlocking { RecordingApi.listActive() }.single()
        assertEquals("tagesschau24", laufend.channelName)
    }

    @Test
    fun downloadsLaufenNacheinanderUndEinWartenderLaesstSichEntfernen() {
        // So reiht das Aufnahme-Menü eines Films den Download ein.
        for ((titel, id) in listOf("Der Testfilm" to 201, "Die Bildstörung" to 202)) {
            val url = "${anbieter.adresse}/movie/demo/geheim/$id.avi"
            DownloadQueue.enqueue(titel) { RecordingApi.startRecording(titel, url, 0) }
        }
        starten("aufnahmen")
        // Der erste Film ist ganz geladen, der zweite wartet, bis die Warteschlange den ersten abhakt.
        // Die Dateiliste kann vor der Liste der beendeten Aufnahmen ankommen: auf beide warten.
        warte {
            sichtbar("Video · ") &&
                regel.onAllNodes(hasText("Der Testfilm") and hasText("Fertig – ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        regel.onNodeWithText("Warteschlange").assertExists()
        regel.onNodeWithText("Wartet auf den Download davor", substring = true).performScrollTo().performClick()
        regel.waitUntil(5_000) { regel.onAllNodes(hasText("Warteschlange")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), DownloadQueue.entries.value)
        assertEquals(listOf("Der Testfilm"), runBlocking { RecordingApi.listFinished() }.map { it.channelName })
    }

    @Test
    fun aufnahmeEinesTotenStreamsMeldetDenGrund() {
        var meldung = ""
        val kanal = Channel(null, "Kaputt", null, "DE", stream(999))
        val sendung = EpgProgram("kaputt.de", "Nichts", start = 0, stop = System.currentTimeMillis() + 60_000)
        runBlocking { RecordingStartAction({ meldung = it }, kanal, sendung).execute() }
        assertEquals("Aufnahme fehlgeschlagen: Stream nicht erreichbar: HTTP 404", meldung)
    }

    companion object {
        val anbieter: XtreamAnbieter by lazy { XtreamAnbieter().starten() }
        val DEMO by lazy { Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim") }

        @AfterClass
        @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
