/* Aufnahmen gegen den Aufnahme-Server-Stand-in, mit Streams vom Anbieter-Stand-in. */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.navigation.RecordingStartAction
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.AufnahmeServer
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
class AufnahmenTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val aufnahmen = AufnahmeServer(Files.createTempDirectory("aufnahmen").toFile()).starten()
    private val vorher = RecordingApi.server.also { RecordingApi.server = aufnahmen.adresse }

    @After
    fun aufraeumen() {
        RecordingApi.server = vorher
        aufnahmen.stoppen()
    }

    /** Startet mit der Demo-Line; ist sie verbunden, kommt der Launcher-Auftrag [ziel]. */
    private fun starten(ziel: String) {
        runBlocking {
            LineRepository(context).addLine(DEMO)
            LineRepository(context).setLastLineId(DEMO.id)
        }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        warteAuf("Live TV")
        LauncherSprung.annehmen(context, Intent().putExtra(LauncherSprung.EXTRA_ZIEL, ziel))
    }

    private fun warteAuf(text: String) =
        regel.waitUntil(15_000) { regel.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun stream(id: Int) = "${anbieter.adresse}/live/demo/geheim/$id.ts"

    @Test
    fun laufendeAufnahmeStoppenUndDannBeendetUndAlsDatei() {
        runBlocking { RecordingApi.startRecording("tagesschau24", stream(110), System.currentTimeMillis() + 600_000) }
        starten("aufnahmen")
        warteAuf("Läuft seit")
        regel.onNodeWithText("Laufend").assertExists()
        // OK auf der laufenden Aufnahme stoppt sie; danach steht sie unter "Beendet" und als Datei.
        regel.onNodeWithText("Läuft seit", substring = true).performScrollTo().performClick()
        warteAuf("Gestoppt nach")
        warteAuf("Video · ")
        regel.onNodeWithText("Läuft seit", substring = true).assertDoesNotExist()
        regel.onNodeWithText("Dateien").assertExists()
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
