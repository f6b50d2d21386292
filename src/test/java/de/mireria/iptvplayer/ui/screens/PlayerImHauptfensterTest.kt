/*
 * Der Player durch das Hauptfenster: ein gewählter Sender spielt auf der Route "player", die
 * Menütaste öffnet dort das Schnellmenü, Zurück schließt es wieder, und "Beenden" führt zurück zur
 * Senderliste, "Favorit" nimmt den Sender in die Favoriten, und zurück aus den Einstellungen spielt der zuletzt gewählte Sender.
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var fenster: ActivityScenario<MainActivity>

    @After
    fun schliessen() = fenster.close()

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

    /** Öffnet das Hauptfenster mit der Demo-Line, klickt sich durch [pfad] und wartet, bis dessen letzter Eintrag spielt. */
    private fun spiele(vararg pfad: String) {
        val line = Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim")
        runBlocking {
            LineRepository(context).addLine(line)
            LineRepository(context).setLastLineId(line.id)
        }
        fenster = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        pfad.dropLast(1).forEach(::klick)
        val zaps = ZapDiagnostics.messungen.value.size
        klick(pfad.last())
        warte { ZapDiagnostics.messungen.value.size > zaps }
    }

    private fun taste(code: Int) = fenster.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Ein Eintrag des Schnellmenüs, das vom letzten Eintrag an zeigt; mit den Kino-Einträgen liegen die unteren unter dem Rand des kleinen Testbildschirms. */
    private fun schnellmenue(text: String) {
        MenuKeyEvents.emit()
        warte { sichtbar("Schnellmenü") }
        taste(KeyEvent.KEYCODE_DPAD_UP)
        warte { sichtbar(text) }
        regel.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun gewaehlterSenderSpieltUndBeendenFuehrtZurueck() {
        spiele("Live TV", "DE | Nachrichten", "10  tagesschau24")
        schnellmenue("Beenden")
        warte { sichtbar("11  n-tv") }
    }

    @Test
    fun zurueckSchliesstDasSchnellmenueUndDerPlayerBleibt() {
        spiele("Live TV", "DE | Nachrichten", "10  tagesschau24")
        MenuKeyEvents.emit()
        warte { sichtbar("Schnellmenü") }
        taste(KeyEvent.KEYCODE_BACK)
        warte { !sichtbar("Schnellmenü") }
        regel.onNodeWithText("10  tagesschau24").assertExists()
        assertFalse(sichtbar("11  n-tv"))
    }

    @Test
    fun favoritImSchnellmenueSchaltetDenSenderUm() {
        spiele("Live TV", "DE | Nachrichten", "10  tagesschau24")
        fun favoriten() = runBlocking { LineRepository(context).favoritenListe("demo", FAVORITEN).first() }
        schnellmenue("Favorit")
        warte { favoriten() == listOf("110") }
        // Noch einmal: wieder heraus (die Favoriten bleiben für die folgenden Tests leer).
        schnellmenue("Favorit")
        warte { favoriten().isEmpty() }
    }

    @Test
    fun zurueckAusDenEinstellungenSpieltDenZweitenSenderWeiter() {
        spiele("Live TV", "DE | Nachrichten", "10  tagesschau24")
        val zaps = ZapDiagnostics.messungen.value.size
        taste(KeyEvent.KEYCODE_DPAD_DOWN)
        warte { ZapDiagnostics.messungen.value.size > zaps }
        schnellmenue("Einstellungen")
        warte { sichtbar("Wiedergabe") }
        // Vor der Taste gezählt: die Einstellungsseite spielt nichts, der Player misst erst nach dem Zurück.
        val zurueck = ZapDiagnostics.messungen.value.size
        taste(KeyEvent.KEYCODE_BACK)
        warte { ZapDiagnostics.messungen.value.size > zurueck }
        assertTrue(sichtbar("11  n-tv"))
    }

    companion object {
        private val anbieter: XtreamAnbieter by lazy { XtreamAnbieter().starten() }

        @AfterClass
        @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
