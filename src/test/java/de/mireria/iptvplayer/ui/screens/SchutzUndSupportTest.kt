/* Kindersicherung, Version & Update und Problem melden durch das Hauptfenster, gegen den Support-Stand-in. */
package de.mireria.iptvplayer.ui.screens

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.net.SupportApi
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.SupportServer

@RunWith(RobolectricTestRunner::class)
class SchutzUndSupportTest {
    /**
     * createEmptyComposeRule sets up no content of its own. It only finds the composition of the
     * activity that starten launches through ActivityScenario.
     */
    @get:Rule
    val regel = createEmptyComposeRule()

    /**
     * The server starts when the test instance is built, and JUnit builds a new instance for each
     * test. So every test gets its own server with an empty list of berichte, and aufraeumen stops
     * it.
     */
    private val dienst = SupportServer().starten()
    /**
     * Keeps the SupportApi address that was in effect before any test changed it, so aufraeumen
     * can restore it after the server stops.
     */
    private val vorher = SupportApi.server

    @After
    fun aufraeumen() {
        // fenster is lateinit, so every test must call starten before this cleanup runs.
        fenster.close()
        SupportApi.server = vorher
        dienst.stoppen()
    }

    private lateinit var fenster: ActivityScenario<MainActivity>

    private fun starten(mitDienst: Boolean) {
        // With mitDienst false, the address is left unchanged, so the app is not pointed at this
        // test's server.
        if (mitDienst) SupportApi.server = dienst.adresse
        fenster = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        regel.waitForIdle()
        // Start ist die Line-Auswahl; die Menü-Taste öffnet das Menü.
        fenster.onActivity {
            // A complete key press needs both the down and the up event. Afterwards the test waits
            // for the menu heading instead of assuming the menu opened.
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        }
        warteAuf("Menü & Einstellungen")
    }

    private fun zurueck() {
        fenster.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        regel.waitForIdle()
    }

    /**
     * Polls the semantics tree for up to 10,000 ms until some node contains text as a substring.
     * waitUntil throws on timeout, which fails the test.
     */
    private fun warteAuf(text: String) =
        regel.waitUntil(10_000) { regel.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        // performScrollTo needs a scrollable ancestor, so buttons inside dialogs go through knopf
        // instead.
        regel.onNodeWithText(text).performScrollTo().performClick()
        regel.waitForIdle()
    }

    /** Ein Knopf im Dialog (ohne Scroll-Eltern). */
    private fun knopf(text: String) {
        regel.onNodeWithText(text).performClick()
        regel.waitForIdle()
    }

    private fun feld(beschriftung: String): SemanticsNodeInteraction = regel.onNodeWithText(beschriftung)

    @Test
    fun kindersicherungSetzenFalschePinAbweisenMitCodeZuruecksetzen() {
        starten(mitDienst = false)
        regel.onNodeWithText("An").assertDoesNotExist()
        klick("Kindersicherung")
        feld("Neue PIN").performTextInput("1234")
        klick("Kindersicherung einschalten")
        warteAuf("Wiederherstellungscode: ")
        // Cuts the code out of the displayed line: everything after ": " up to the next space. For
        // example, "Wiederherstellungscode: ABCD x" yields "ABCD".
        val code = regel.onNodeWithText("Wiederherstellungscode: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
            .substringAfter(": ").substringBefore(" ")

        // Eine falsche PIN ändert nichts.
        feld("PIN").performTextInput("9999")
        klick("Ausschalten")
        warteAuf("Falsche PIN")
        zurueck()
        warteAuf("Menü & Einstellungen")
        // The menu still shows "An" after a rejected PIN, which proves the protection stayed on.
        regel.onNodeWithText("An").assertExists()

        // PIN vergessen: der Code hilft, auch klein geschrieben und mit Leerzeichen.
        klick("Kindersicherung")
        // Lower case with spaces around it checks that the code is accepted regardless of case and
        // surrounding whitespace.
        feld("Wiederherstellungscode").performTextReplacement(" ${code.lowercase()} ")
        klick("PIN vergessen")
        warteAuf("Kindersicherung ist aus")
        regel.onNodeWithText("Neue PIN").assertExists()
    }

    @Test
    fun neueresUpdateWirdAngebotenUndOeffnetDenDownload() {
        starten(mitDienst = true)
        // Beim Start: der Dienst hat 3.76.0-solo, installiert ist 3.75.3-solo.
        warteAuf("Update vorhanden")
        regel.onNodeWithText("Version 3.76.0-solo ist da (installiert: 3.75.3-solo).").assertExists()
        knopf("Später")
        // The dialog is expected to be gone as soon as knopf returns, with no extra waiting.
        regel.onNodeWithText("Update vorhanden").assertDoesNotExist()

        klick("Version & Update")
        regel.onNodeWithText("3.75.3-solo").assertExists()
        klick("Nach Update suchen")
        warteAuf("Update vorhanden")
        regel.onNodeWithText("Version 3.76.0-solo ist da").assertExists()
        knopf("Jetzt aktualisieren")
        // Robolectric records started activities instead of running them, so the intent opened by
        // the update button is read back from the application's shadow.
        val gestartet = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, gestartet.action)
        assertEquals("https://mireria.example/iptvplayer/iptvplayer-3.76.0-solo.apk", gestartet.dataString)
    }

    @Test
    fun berichtGehtMitGeraetedatenRausUndDieAntwortKommtAlsDialog() {
        starten(mitDienst = true)
        warteAuf("Update vorhanden")
        knopf("Später")
        klick("Problem melden")
        feld("Beschreibung").performTextInput("Bild bleibt schwarz")
        klick("Bericht senden")
        warteAuf("Bericht gesendet")
        // single() also asserts that exactly one report reached the server.
        val bericht = dienst.berichte.single()
        assertEquals("Bild bleibt schwarz", bericht["text"]!!.jsonPrimitive.content)
        assertEquals("3.75.3-solo", bericht["app"]!!.jsonPrimitive.content)

        // Jonas antwortet; die App fragt alle 15 Minuten nach.
        val id = bericht["id"]!!.jsonPrimitive.content
        // Posts an answer for this report id straight to the test server over HTTP, the way the
        // support side would.
        val verbindung = URL("${dienst.adresse}/berichte/$id/antwort").openConnection() as HttpURLConnection
        verbindung.requestMethod = "POST"
        verbindung.doOutput = true
        verbindung.outputStream.use { it.write("""{"text":"Bitte VLC probieren"}""".toByteArray()) }
        assertEquals(200, verbindung.responseCode)
        // Advancing the compose main clock by 15 × 60,000 = 900,000 ms lets the polling interval
        // pass without real waiting.
        regel.mainClock.advanceTimeBy(15 * 60_000L)
        warteAuf("Antwort von Jonas")
        regel.onNodeWithText("Bitte VLC probieren").assertExists()
        knopf("Verstanden")
        // After confirming, the answer dialog must be gone.
        regel.onNodeWithText("Antwort von Jonas").assertDoesNotExist()
    }
}
