/*
 * Der Player durch das Hauptfenster: ein gewählter Sender spielt auf der Route "player", die
 * Menütaste öffnet dort das Schnellmenü, Zurück schließt es wieder, und "Beenden" führt zurück zur
 * Senderliste.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.ZapDiagnostics
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
class PlayerImHauptfensterTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    private fun warte(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            regel.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun sichtbar(text: String) = regel.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun klick(text: String) {
        warte { sichtbar(text) }
        regel.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Startet das Hauptfenster, spielt "10  tagesschau24" und öffnet das Schnellmenü; gibt das Fenster. */
    private fun schnellmenue(): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val line = Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim")
        runBlocking {
            LineRepository(context).addLine(line)
            LineRepository(context).setLastLineId(line.id)
        }
        val fenster = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        klick("Live TV")
        klick("DE | Nachrichten")
        val zaps = ZapDiagnostics.messungen.value.size
        klick("10  tagesschau24")
        warte { ZapDiagnostics.messungen.value.size > zaps }
        MenuKeyEvents.emit()
        warte { sichtbar("Beenden") }
        return fenster
    }

    @Test
    fun gewaehlterSenderSpieltUndBeendenFuehrtZurueck() {
        schnellmenue()
        // Mit den Kino-Einträgen liegt "Beenden" unter dem Rand des kleinen Testbildschirms.
        regel.onNodeWithText("Beenden").performSemanticsAction(SemanticsActions.OnClick)
        warte { sichtbar("11  n-tv") }
    }

    @Test
    fun zurueckSchliesstDasSchnellmenueUndDerPlayerBleibt() {
        schnellmenue().onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        warte { !sichtbar("Beenden") }
        regel.onNodeWithText("10  tagesschau24").assertExists()
        assertFalse(sichtbar("11  n-tv"))
    }

    companion object {
        private val anbieter: XtreamAnbieter by lazy { XtreamAnbieter().starten() }

        @AfterClass
        @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
