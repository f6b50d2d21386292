/* Das Hauptfenster mit dem Navigationsgraphen: Menü, Seiten, Einstellungen, Tasten, Beenden. */
package de.mireria.iptvplayer

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.util.HandySucheTracker
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    private fun taste(code: Int) {
        regel.runOnUiThread {
            regel.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            regel.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        regel.waitForIdle()
    }

    private fun oeffnen(zeile: String) {
        regel.onNodeWithText(zeile).performScrollTo().performClick()
        regel.waitForIdle()
    }

    @Test
    fun zurueckAmStartFragtVorDemBeenden() {
        regel.onNodeWithText("Menü & Einstellungen").assertIsDisplayed()
        taste(KeyEvent.KEYCODE_BACK)
        regel.onNodeWithText("App beenden?").assertIsDisplayed()
        regel.onNodeWithText("Nein").performClick()
        assertEquals(0, regel.onAllNodesWithTextCount("App beenden?"))
        assertFalse(regel.activity.isFinishing)
        // L2 wirkt wie Zurück.
        taste(KeyEvent.KEYCODE_BUTTON_L2)
        val fenster = regel.activity
        regel.onNodeWithText("Ja").performClick()
        assertTrue(fenster.isFinishing)
    }

    @Test
    fun einstellungUeberstehtNeustartDerActivity() {
        oeffnen("Wiedergabe")
        regel.onNodeWithText("Schnelles Umschalten").assertIsDisplayed()
        oeffnen("Schnelles Umschalten")
        val einstellungen = UiSettingsRepository(regel.activity)
        regel.waitUntil { !runBlocking { einstellungen.fastZap.first() } }
        regel.activityRule.scenario.recreate()
        regel.waitForIdle()
        // Nach dem Neustart steht die Seite wieder da und zeigt den gespeicherten Wert.
        regel.onNodeWithText("Aus").assertIsDisplayed()
    }

    @Test
    fun wiedergabeFehlerErscheintAufSeinerSeite() {
        PlaybackErrorDiagnostics.record(
            PlaybackErrorEvent(0L, "Das Erste HD", true, "ERROR_CODE_IO_BAD_HTTP_STATUS", "HTTP 404"),
        )
        oeffnen("Diagnose")
        oeffnen("Wiedergabe-Fehler")
        regel.onNodeWithText("Das Erste HD · ERROR_CODE_IO_BAD_HTTP_STATUS", substring = true).assertIsDisplayed()
        regel.onNodeWithText("HTTP 404", substring = true).assertIsDisplayed()
    }

    @Test
    fun zurueckSchliesstErstDieHandySucheUndGehtDannEineSeiteZurueck() {
        oeffnen("Kinoraum")
        HandySucheTracker.oeffnen()
        taste(KeyEvent.KEYCODE_BACK)
        assertFalse(HandySucheTracker.offen.value)
        regel.onNodeWithText("Name speichern").assertIsDisplayed()
        taste(KeyEvent.KEYCODE_BACK)
        regel.onNodeWithText("Menü & Einstellungen").assertIsDisplayed()
    }

    @Test
    fun menueTasteOeffnetDasMenueNurOhneBesitzer() {
        oeffnen("Diagnose")
        val besitzer = Any()
        MenuKeyEvents.claim(besitzer)
        taste(KeyEvent.KEYCODE_MENU)
        regel.onNodeWithText("Tasten-Diagnose").assertExists()
        MenuKeyEvents.release(besitzer)
        taste(KeyEvent.KEYCODE_MENU)
        regel.onNodeWithText("Menü & Einstellungen").assertIsDisplayed()
    }

    @Test
    fun tastenDiagnoseZeigtDenCodeDerGedruecktenTaste() {
        oeffnen("Diagnose")
        oeffnen("Tasten-Diagnose")
        taste(KeyEvent.KEYCODE_PROG_RED)
        // Robolectric kennt die Tastennamen nicht, der Code steht in Klammern dahinter.
        regel.onNodeWithText("(183)", substring = true).assertIsDisplayed()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
