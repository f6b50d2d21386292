/* Das Hauptfenster mit dem Navigationsgraphen: Menü, Seiten, Einstellungen, Tasten, Beenden. */
package de.mireria.iptvplayer

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.util.HandySucheTracker
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.SupportServer

/**
 * Runs MainActivity with a Compose test rule and drives it through key events and clicks. taste()
 * sends a key down and up on the UI thread and then waits for idle, and oeffnen() scrolls a menu
 * row into view and clicks it. Most tests press MENU first because the start screen is the line
 * selection. Saved settings are checked through a new UiSettingsRepository inside waitUntil,
 * because the writes finish later than the click. The banner test points SupportApi at a local
 * SupportServer and restores the previous address in finally.
 */
@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    /**
     * Both down and up are sent, so handlers that act on either one see a complete press.
     */
    private fun taste(code: Int) {
        regel.runOnUiThread {
            regel.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            regel.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        regel.waitForIdle()
    }

    private fun oeffnen(zeile: String) {
        // performScrollTo is needed for rows that are outside the visible part of a scrolling
        // list.
        regel.onNodeWithText(zeile).performScrollTo().performClick()
        regel.waitForIdle()
    }

    @Test
    fun zurueckAmStartFragtVorDemBeenden() {
        regel.onNodeWithText("Zugangsdaten").assertIsDisplayed()
        taste(KeyEvent.KEYCODE_BACK)
        regel.onNodeWithText("App beenden?").assertIsDisplayed()
        regel.onNodeWithText("Nein").performClick()
        // A count is used here because onNodeWithText would fail when nothing matches.
        assertEquals(0, regel.onAllNodesWithTextCount("App beenden?"))
        assertFalse(regel.activity.isFinishing)
        // L2 wirkt wie Zurück.
        taste(KeyEvent.KEYCODE_BUTTON_L2)
        // The instance is taken before Ja is clicked, so isFinishing is read on the same activity.
        val fenster = regel.activity
        regel.onNodeWithText("Ja").performClick()
        assertTrue(fenster.isFinishing)
    }

    @Test
    fun einstellungUeberstehtNeustartDerActivity() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Wiedergabe")
        regel.onNodeWithText("Schnelles Umschalten").assertIsDisplayed()
        oeffnen("Schnelles Umschalten")
        // A second repository reads the same stored settings. The wait expects the click to have
        // switched fastZap off.
        val einstellungen = UiSettingsRepository(regel.activity)
        regel.waitUntil { !runBlocking { einstellungen.fastZap.first() } }
        // recreate() destroys the activity and builds a new one, so the page has to be restored
        // from saved state.
        regel.activityRule.scenario.recreate()
        regel.waitForIdle()
        // Nach dem Neustart steht die Seite wieder da und zeigt den gespeicherten Wert.
        regel.onNodeWithText("Aus").assertIsDisplayed()
    }

    @Test
    fun wiedergabeFehlerErscheintAufSeinerSeite() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        // The error goes into the shared log before its page is opened.
        PlaybackErrorDiagnostics.record(
            PlaybackErrorEvent(0L, "Das Erste HD", true, "ERROR_CODE_IO_BAD_HTTP_STATUS", "HTTP 404"),
        )
        oeffnen("Diagnose")
        oeffnen("Wiedergabe-Fehler")
        // The row joins the channel name and the error code with " · ", and substring matching
        // allows more text around it.
        regel.onNodeWithText("Das Erste HD · ERROR_CODE_IO_BAD_HTTP_STATUS", substring = true).assertIsDisplayed()
        regel.onNodeWithText("HTTP 404", substring = true).assertIsDisplayed()
    }

    @Test
    fun zurueckSchliesstErstDieHandySucheUndGehtDannEineSeiteZurueck() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Kinoraum")
        // Opens the phone search through its tracker, not through the UI.
        HandySucheTracker.oeffnen()
        taste(KeyEvent.KEYCODE_BACK)
        // The first Back only closes the search, and the Kinoraum page stays, as the next line
        // checks.
        assertFalse(HandySucheTracker.offen.value)
        regel.onNodeWithText("Name speichern").assertIsDisplayed()
        taste(KeyEvent.KEYCODE_BACK)
        regel.onNodeWithText("Menü & Einstellungen").assertIsDisplayed()
    }

    @Test
    fun menueTasteOeffnetDasMenueNurOhneBesitzer() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Diagnose")
        val besitzer = Any()
        // While an owner holds the claim, MENU must not navigate: the diagnostics page is still
        // there afterwards.
        MenuKeyEvents.claim(besitzer)
        taste(KeyEvent.KEYCODE_MENU)
        regel.onNodeWithText("Tasten-Diagnose").assertExists()
        // Releasing with the same owner object gives MENU back to the menu.
        MenuKeyEvents.release(besitzer)
        taste(KeyEvent.KEYCODE_MENU)
        regel.onNodeWithText("Menü & Einstellungen").assertIsDisplayed()
    }

    @Test
    fun tastenDiagnoseZeigtDenCodeDerGedruecktenTaste() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Diagnose")
        oeffnen("Tasten-Diagnose")
        taste(KeyEvent.KEYCODE_PROG_RED)
        // Robolectric kennt die Tastennamen nicht, der Code steht in Klammern dahinter.
        regel.onNodeWithText("(183)", substring = true).assertIsDisplayed()
    }

    @Test
    fun pfeiltastenStellenWerteUndAuswahlImKreisUndSpeichern() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Darstellung")
        val einstellungen = UiSettingsRepository(regel.activity)
        // Der Anfangsfokus liegt auf der Vergrößerung (Vorgabe 3 %), rechts macht 4 daraus.
        taste(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Polls the stored value, because it is written after the key handling finishes.
        regel.waitUntil { runBlocking { einstellungen.rowFocusScalePercent.first() } == 4 }
        // Links auf der ersten Rahmenfarbe springt zur letzten.
        taste(KeyEvent.KEYCODE_DPAD_DOWN)
        taste(KeyEvent.KEYCODE_DPAD_LEFT)
        regel.waitUntil { runBlocking { einstellungen.fokusFarbe.first() } == 5 }
    }

    @Test
    fun kinoraumSpeichertNurEinenGeaendertenNichtLeerenNamen() {
        taste(KeyEvent.KEYCODE_MENU)  // Start ist die Line-Auswahl
        oeffnen("Kinoraum")
        regel.onNodeWithText("Name speichern").assertIsNotEnabled()
        // A name of only spaces leaves the save button disabled.
        regel.onNodeWithText("Name").performTextInput("   ")
        regel.onNodeWithText("Name speichern").assertIsNotEnabled()
        regel.onNodeWithText("Name").performTextInput(" Jonas ")
        regel.onNodeWithText("Name speichern").performClick()
        val einstellungen = UiSettingsRepository(regel.activity)
        // Worked example: the field now holds "    Jonas ", and it is stored trimmed as "Jonas".
        regel.waitUntil { runBlocking { einstellungen.roomName.first() } == "Jonas" }
    }

    @Test
    fun nachrichtAnAlleStehtEineWeileImBanner() {
        // A local support server that takes and serves the broadcast messages.
        val dienst = SupportServer().starten()
        val vorher = SupportApi.server
        try {
            // Restored in finally, so later tests use the previous address again.
            SupportApi.server = dienst.adresse
            val senden = URL("${dienst.adresse}/nachrichten").openConnection() as HttpURLConnection
            senden.requestMethod = "POST"
            senden.doOutput = true
            senden.outputStream.use { it.write("""{"text":"Heute Nacht Wartung"}""".toByteArray()) }
            // The message is posted directly to the server, and 200 confirms that it was accepted.
            assertEquals(200, senden.responseCode)
            // Beim Start des Fensters holt die App die Nachrichten.
            regel.activityRule.scenario.recreate()
            // Waits up to 10 s for the banner to appear exactly once.
            regel.waitUntil(10_000) { regel.onAllNodesWithTextCount("Heute Nacht Wartung") == 1 }
            // Moving the Compose clock on by 15 s must be enough for the banner to disappear.
            regel.mainClock.advanceTimeBy(15_000)
            regel.waitForIdle()
            assertEquals(0, regel.onAllNodesWithTextCount("Heute Nacht Wartung"))
        } finally {
            SupportApi.server = vorher
            dienst.stoppen()
        }
    }

    /**
     * Counts matching semantics nodes, so a test can check for zero matches.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
