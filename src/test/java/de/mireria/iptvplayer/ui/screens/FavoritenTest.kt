/* Favoritenlisten und Reihenfolgen aus dem Menü, wie Live TV sie danach zeigt (Anbieter-Stand-in). */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.repository.LineRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.XtreamAnbieter

/**
 * Each test stores the demo line through LineRepository, starts MainActivity, and then drives the
 * screens by clicking visible texts. One server is shared by all tests and is stopped once, after
 * the class.
 */
@RunWith(RobolectricTestRunner::class)
class FavoritenTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    /**
     * Only starten assigns this, so every test must call starten before any other step. schliessen
     * closes it after each test.
     */
    private lateinit var fenster: ActivityScenario<MainActivity>

    @After
    fun schliessen() = fenster.close()

    private fun starten() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // runBlocking makes sure the line and the last line id are stored before the activity
        // starts and reads them.
        runBlocking {
            LineRepository(context).addLine(DEMO)
            LineRepository(context).setLastLineId(DEMO.id)
        }
        fenster = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        // Appearing "Live TV" shows that the main screen has loaded.
        warteAuf("Live TV")
    }

    /**
     * Polls the semantics tree for up to 10 000 ms until some node has this text. If none appears
     * in time, waitUntil throws and the test fails.
     */
    private fun warteAuf(text: String) =
        regel.waitUntil(10_000) { regel.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun klick(text: String) {
        warteAuf(text)
        // Die Zeile im Fokus ist vergrößert und ragt über den Rand: sie nicht erst hinscrollen.
        regel.onAllNodesWithText(text)[0].apply { if (!isDisplayed()) performScrollTo() }.performClick()
        regel.waitForIdle()
    }

    private fun zurueck() {
        // Sends a full down/up pair of BACK through the activity, as a remote control would, then
        // waits until Compose is idle.
        fenster.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        regel.waitForIdle()
    }

    /** Oberkante einer Zeile, für die Reihenfolge auf dem Bildschirm. */
    private fun oben(text: String) = regel.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun favoritenUndEineWeitereListeErscheinenInLiveTv() {
        starten()
        klick("Menü")
        klick("Favoritenlisten")
        klick("Favoriten")
        // Adds this channel to the Favoriten list. The back key then returns to the overview of
        // the lists.
        klick("tagesschau24")
        zurueck()
        // Die erste weitere Liste anzeigen, befüllen und umbenennen.
        klick("Anzeigen")
        klick("Sender wählen")
        klick("n-tv")
        zurueck()
        klick("Umbenennen")
        // The name field still holds the list's default name. Replacing it sets the new name,
        // which step 93 waits to see.
        regel.onNodeWithText("Bundesliga").performTextReplacement("Fußball")
        klick("Speichern")
        warteAuf("Fußball")

        // Two backs lead out of the list screens to where "Live TV" can be clicked.
        zurueck()
        zurueck()
        klick("Live TV")
        klick("Fußball")
        // Rows in Live TV read number, two spaces, name. The renamed list must show only its own
        // channel, and steps 102 to 104 check the same for Favoriten.
        warteAuf("11  n-tv")
        regel.onNodeWithText("10  tagesschau24").assertDoesNotExist()
        zurueck()
        klick("Favoriten")
        warteAuf("10  tagesschau24")
        regel.onNodeWithText("11  n-tv").assertDoesNotExist()
    }

    @Test
    fun gruppenUndSenderReihenfolgeGeltenInLiveTv() {
        starten()
        klick("Menü")
        klick("Gruppen sortieren")
        // Nach Namen: AT | Österreich, DE | Nachrichten, DE | Vollprogramm; zweimal OK holt die letzte nach oben.
        klick("DE | Vollprogramm")
        // waitUntil with its default timeout: the first OK moves the group one place up, the
        // second moves it above the first row.
        regel.waitUntil { oben("DE | Vollprogramm") < oben("DE | Nachrichten") }
        klick("DE | Vollprogramm")
        regel.waitUntil { oben("DE | Vollprogramm") < oben("AT | Österreich") }
        // → öffnet die Sender einer Gruppe; dort heftet → einen Sender an.
        regel.onNodeWithText("DE | Nachrichten").performSemanticsAction(SemanticsActions.RequestFocus)
        regel.onNodeWithText("DE | Nachrichten").performKeyInput { pressKey(Key.DirectionRight) }
        warteAuf("n-tv")
        regel.onNodeWithText("n-tv").performSemanticsAction(SemanticsActions.RequestFocus)
        regel.onNodeWithText("n-tv").performKeyInput { pressKey(Key.DirectionRight) }
        // The label suffix confirms the pin before the screens are left.
        warteAuf("n-tv · angeheftet")

        zurueck()
        zurueck()
        // Three backs return from the channel view, the sort screen and the menu.
        zurueck()
        klick("Live TV")
        warteAuf("DE | Nachrichten")
        val reihe = listOf("DE | Vollprogramm", "AT | Österreich", "DE | Nachrichten").map { oben(it) }
        // The top edges come out already sorted only if the rows appear on screen in exactly this
        // order.
        assertEquals(reihe.sorted(), reihe)
        klick("DE | Nachrichten")
        warteAuf("11  n-tv")
        // The pinned channel stands above channel 10, although its number is higher.
        assertEquals(true, oben("11  n-tv") < oben("10  tagesschau24"))
    }

    companion object {
        /**
         * Lazy, so the server starts only when DEMO first reads its address in starten.
         */
        private val anbieter: XtreamAnbieter by lazy { XtreamAnbieter().starten() }
        /**
         * Built from the running server's address, with the fixed user and password used by every
         * test here.
         */
        private val DEMO by lazy { Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim") }

        @AfterClass
        @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
