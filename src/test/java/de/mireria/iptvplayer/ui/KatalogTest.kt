/* Lines, Verbindung und Katalog durch das Hauptfenster gegen den Anbieter-Stand-in. */
package de.mireria.iptvplayer.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.launcher.LetzterSender
import de.mireria.iptvplayer.util.HandySucheTracker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
class KatalogTest {
    /**
     * The rule launches no activity itself, so each test must start MainActivity through
     * ActivityScenario before looking up any node.
     */
    @get:Rule
    val regel = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Speichert [line] als zuletzt benutzte und startet das Hauptfenster mit [intent]. */
    private fun starten(line: Line, intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // runBlocking lets both repository writes finish before the launch, so the activity
        // already finds the line stored and marked as the last one when it starts.
        runBlocking {
            // addLine comes before setLastLineId, so the stored last-line id always names a line
            // that already exists.
            LineRepository(context).addLine(line)
            LineRepository(context).setLastLineId(line.id)
        }
        return ActivityScenario.launch(intent)
    }

    /** Startet mit [DEMO] und öffnet die Filme (`browse`). */
    private fun filme(): ActivityScenario<MainActivity> = starten(DEMO).also {
        // The wait comes before the click because klick looks its node up only once and fails at
        // once if the entry is not composed yet.
        warteAuf("Filme")
        klick("Filme")
        warteAuf("Filme | Komödie")
    }

    private fun zurueck(fenster: ActivityScenario<MainActivity>) {
        regel.waitForIdle()
        // Only a key-down Back is sent through the activity; the idle waits around it let focus
        // settle before it and let the Back handling recompose before the next assertion.
        fenster.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        regel.waitForIdle()
    }

    /**
     * waitUntil fails after 10 000 ms; with substring = true a node also matches when its text
     * merely contains the given string, as the "verweigert" message does.
     */
    private fun warteAuf(text: String, substring: Boolean = false) =
        regel.waitUntil(10_000) { regel.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        // performScrollTo first brings entries of scrolled lists into view, and onNodeWithText
        // needs exactly one node with this text.
        regel.onNodeWithText(text).performScrollTo().performClick()
        regel.waitForIdle()
    }

    @Test
    fun neueLineVerbindetZuMediaType() {
        starten(DEMO)
        warteAuf("Live TV")
        klick("Menü")
        klick("Zugangsdaten")
        klick("Line hinzufügen")
        regel.onNodeWithText("Name").performTextInput("Zuhause")
        klick("Speichern")
        regel.onNodeWithText("Bitte alle Felder ausfüllen.").assertIsDisplayed()
        regel.onNodeWithText("Server (z. B. http://anbieter.de:8080)").performTextInput(anbieter.adresse)
        regel.onNodeWithText("Benutzer").performTextInput("demo")
        regel.onNodeWithText("Passwort").performTextInput("geheim")
        klick("Speichern")
        warteAuf("Live TV")
        regel.onNodeWithText("Zuhause").assertIsDisplayed()
    }

    @Test
    fun abgelehnterZugangWirdGezeigtUndNachSechsSekundenGeloescht() {
        starten(DEMO.copy(id = "falsch", name = "Falsch", password = "raten"))
        warteAuf("verweigert", substring = true)
        // With autoAdvance off, the compose clock moves only through advanceTimeBy: at 5 800 ms
        // the message must still show, and after 400 more (6 200 ms) it must be gone, which
        // brackets a six-second timeout.
        regel.mainClock.autoAdvance = false
        regel.mainClock.advanceTimeBy(5_800)
        regel.onNodeWithText("verweigert", substring = true).assertIsDisplayed()
        regel.mainClock.advanceTimeBy(400)
        regel.waitUntil { regel.onAllNodes(hasText("verweigert", substring = true)).fetchSemanticsNodes().isEmpty() }
        regel.onNodeWithText("Line hinzufügen").assertIsDisplayed()
    }

    @Test
    fun kategorienUndSenderWieVomAnbieter() {
        starten(DEMO)
        warteAuf("Live TV")
        klick("Live TV")
        warteAuf("DE | Nachrichten")
        regel.onNodeWithText("AT | Österreich").assertIsDisplayed()
        klick("DE | Nachrichten")
        // Channel entries read number, two spaces, name, as in "10  tagesschau24"; ZDF HD must not
        // appear in the DE | Nachrichten list.
        warteAuf("10  tagesschau24")
        regel.onNodeWithText("11  n-tv").assertIsDisplayed()
        regel.onNodeWithText("ZDF HD", substring = true).assertDoesNotExist()
    }

    @Test
    fun serieOeffnetIhreFolgen() {
        starten(DEMO)
        warteAuf("Serien")
        klick("Serien")
        warteAuf("Serien | Krimi")
        klick("Serien | Krimi")
        warteAuf("Kommissar Probe")
        klick("Kommissar Probe")
        warteAuf("S2 E1 · Rückkehr")
        regel.onNodeWithText("Ein Kommissar prüft jeden Fall zweimal.").assertIsDisplayed()
    }

    @Test
    fun zurueckNimmtDemSuchfeldNurDenFokus() {
        val fenster = filme()
        regel.onNodeWithContentDescription("Suchen").performClick()
        // The click on the search icon must leave a node that both holds focus and accepts text,
        // meaning the search field took focus.
        regel.waitUntil { regel.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first Back only takes focus from the field, so the icon and the category stay; the
        // second Back leaves the movies for the main screen.
        zurueck(fenster)
        regel.onNodeWithContentDescription("Suchen").assertIsDisplayed()
        regel.onNodeWithText("Filme | Komödie").assertIsDisplayed()
        zurueck(fenster)
        warteAuf("Live TV")
    }

    /** Auf dem breiten Schirm zeigen die Filme den HandyChip; das Handy tippt als Eingabemethode ins Suchfeld. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun handySucheListetDieFilmeUndZurueckSchliesstSieVorDemNavigieren() {
        val fenster = filme()
        regel.onNodeWithText("Mit dem Handy suchen").performClick()
        // Ein Zurück nimmt dem Feld den Fokus und schließt die Handy-Suche mit ihm; die Seite bleibt.
        zurueck(fenster)
        assertFalse(HandySucheTracker.offen.value)
        regel.onNodeWithText("Mit dem Handy suchen").performClick()
        regel.onNode(isFocused() and hasSetTextAction()).performTextInput("bild")
        // The IME action submits the query, and the result page's title is "Suche: " followed by
        // the query.
        regel.onNode(hasSetTextAction()).performImeAction()
        warteAuf("Suche: bild")
        regel.onNodeWithText("Die Bildstörung", substring = true).assertIsDisplayed()
        assertTrue(HandySucheTracker.offen.value)
        zurueck(fenster)
        assertFalse(HandySucheTracker.offen.value)
        // Closing the phone search leaves the result page in place; only the next Back returns to
        // the categories.
        regel.onNodeWithText("Suche: bild").assertIsDisplayed()
        zurueck(fenster)
        warteAuf("Filme | Komödie")
        // Eine zweite Handy-Suche beginnt neu: was das Handy tippt, ist die ganze Suche.
        regel.onNodeWithText("Mit dem Handy suchen").performClick()
        // The title must read "Suche: stör" and not carry over "bild", so the second search starts
        // from an empty query.
        regel.onNode(isFocused() and hasSetTextAction()).performTextInput("stör")
        regel.onNode(hasSetTextAction()).performImeAction()
        warteAuf("Suche: stör")
        regel.onNodeWithText("Die Bildstörung", substring = true).assertIsDisplayed()
        // Der Tracker lebt über den Test hinaus: offen ließe er das erste Zurück der nächsten Tests schlucken.
        HandySucheTracker.schliessen()
    }

    @Test
    fun launcherAuftragSpringtZuDenFilmen() {
        // EXTRA_ZIEL "filme" in the start intent makes the cold start land on the movies without
        // any click.
        starten(DEMO, Intent(context, MainActivity::class.java).putExtra(LauncherSprung.EXTRA_ZIEL, "filme"))
        warteAuf("Filme | Komödie")
        regel.onNodeWithText("Neueste").assertIsDisplayed()
    }

    @Test
    fun abgelehnteLineWirdNichtGespeichert() {
        // This test drives the view model directly, with no activity and no compose tree.
        val viewModel = AppViewModel(ApplicationProvider.getApplicationContext())
        var gespeichert = false
        // The callback records in gespeichert whether addLine ever reported a save.
        viewModel.addLine("Abgelehnt", anbieter.adresse, "demo", "raten") { gespeichert = true }
        val bis = System.currentTimeMillis() + 10_000
        // loginTest stays Connecting until the answer arrives; idling the main looper delivers
        // results posted to it, for at most 10 s of real time.
        while (viewModel.loginTest.value is LineConnectUiState.Connecting && System.currentTimeMillis() < bis) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(viewModel.loginTest.value is LineConnectUiState.Denied)
        assertFalse(gespeichert)
        // The first value of lines is a pair whose first element is the stored line list, and no
        // entry in it may be named "Abgelehnt".
        assertFalse(runBlocking { LineRepository(context).lines.first() }.first.any { it.name == "Abgelehnt" })
    }

    @Test
    fun launcherKanalOhneSchluesselNimmtDenLetztenSender() {
        LetzterSender.merken(context, "demo", "102", "ZDF HD")
        LauncherSprung.annehmen(context, Intent().putExtra(LauncherSprung.EXTRA_ZIEL, "kanal"))
        // A "kanal" target without a key is filled with the remembered stream id "102" and a null
        // first field; abholen hands it out once, so the second call returns null.
        assertEquals(LauncherSprung.Ziel.Kanal(null, "102"), LauncherSprung.abholen())
        assertNull(LauncherSprung.abholen())
    }

    companion object {
        val anbieter: XtreamAnbieter by lazy { XtreamAnbieter().starten() }
        val DEMO by lazy { Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim") }

        @AfterClass
        @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
