/*
 * Der Player-Bildschirm gegen die Ströme des Anbieter-Stellvertreters: ein Sender spielt und seine
 * Umschaltzeit wird vermerkt, eine zu Ende gesehene Archivsendung bleibt auf ihrem Sender, Pause-
 * und Spultasten wirken, die Menütaste öffnet das Schnellmenü,
 * Live anhalten schneidet mit, der externe Player startet und meldet seine Stelle, der Vorspann
 * wird übersprungen, ein unspielbarer Strom endet nach zwei
 * Versuchen im Fehler mit Protokolleintrag, das kaputte AVI spielt, ein verlassener Film bietet
 * beim Wiederöffnen seine Stelle an (eine zu Ende gesehene Folge nicht), und ein hängender Sender
 * wird neu geladen und dann als Bild-Aussetzer gemeldet.
 */
package de.mireria.iptvplayer.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.ResumeStore
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.ZapDiagnostics
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servers.XtreamAnbieter

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /** Die leere Aktivität der Compose-Testregel steht nicht im Manifest der App: anmelden. */
    @get:Rule(order = 0)
    val aktivitaet = TestRule { rumpf, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                rumpf.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val speicher = ResumeStore(ApplicationProvider.getApplicationContext())

    private fun strom(name: String, art: String, id: Int, endung: String) =
        Channel(null, name, null, "", "${anbieter.adresse}/$art/demo/geheim/$id.$endung", streamId = id.toString())

    /** Zeigt den Player, solange [sichtbar] gilt. */
    private var sichtbar by mutableStateOf(true)

    /** Zahl der Umschaltzeiten vor dem Zeigen: eine mehr heißt, der Player hat READY erreicht. */
    private var zaps = 0

    private fun bereit() = warte {
        ZapDiagnostics.messungen.value.size > zaps && compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun zeige(
        kanal: Channel,
        isLive: Boolean,
        seriesId: String? = null,
        vorspannEnde: Long? = null,
        naechster: Channel? = null,
        sendung: EpgProgram? = null,
        vergessen: (String?) -> Unit = {},
    ) {
        zaps = ZapDiagnostics.messungen.value.size
        compose.setContent {
            if (sichtbar) {
                PlayerScreen(
                    listOfNotNull(kanal, naechster), 0, isLive, seriesId, listOf("film"), sendung, emptyMap(),
                    PlayerAnbindung(
                        // Wie im Haupt-Thread der App: die Fortsetzung läuft auf dem Thread des Players weiter.
                        loadResume = { runBlocking { speicher.load(it) } },
                        saveResume = { url, pos, len -> runBlocking { speicher.save(url, pos, len) } },
                        onWatched = {}, loadIntroSkip = { vorspannEnde }, saveIntroSkip = { _, _ -> }, clearIntroSkip = vergessen,
                    ),
                )
            }
        }
    }

    /** Lässt Haupt-Looper, Compose-Uhr und Player-Threads laufen, bis [bedingung] gilt. */
    private fun warte(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun sichtbar(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun taste(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /**
     * Hält die Folge an (bis zur Pause kann die kurze Folge schon ein Stück oder bis zum Ende
     * gelaufen sein), stellt sie an den Anfang und wartet, bis ihr Vorspann-Ende geladen ist: das
     * Schnellmenü bietet dann "Vorspann vergessen".
     */
    private fun amAnfangAngehalten() {
        taste(Key.MediaPlayPause)
        warte { sichtbar("Pause") }
        taste(Key.DirectionLeft)
        warte { sichtbar("0:00 / ") }
        MenuKeyEvents.emit()
        warte { sichtbar("Vorspann vergessen") }
        taste(Key.Escape)
        warte { !sichtbar("Schnellmenü") }
    }

    @Test
    fun senderSpieltUndUmschaltzeitWirdVermerkt() {
        zeige(strom("ZDF HD", "live", 102, "ts"), isLive = true)
        bereit()
        assertTrue(ZapDiagnostics.messungen.value.last().zapMs >= 0)
        warte { !sichtbar("Lädt") }
    }

    @Test
    fun zuEndeGeseheneSendungBleibtAufIhremSender() {
        // Eine Sendung aus dem Archiv eines Live-Senders (2 s Ton): an ihrem Ende kommt nicht der nächste Sender.
        val jetzt = System.currentTimeMillis()
        val sendung = EpgProgram("daserste.de", "Tagesschau", start = jetzt - 3_600_000, stop = jetzt - 2_700_000)
        zeige(strom("Das Erste HD", "live", 101, "ts"), isLive = true, naechster = strom("ZDF HD", "live", 102, "ts"), sendung = sendung)
        bereit()
        val ende = System.currentTimeMillis() + 6_000
        warte { System.currentTimeMillis() > ende }
        assertEquals(zaps + 1, ZapDiagnostics.messungen.value.size)
    }

    @Test
    fun pauseUndSpulenWirken() {
        zeige(strom("Der Testfilm", "movie", 201, "avi"), isLive = false)
        bereit()
        taste(Key.MediaPlayPause)
        warte { sichtbar("Pause") }
        taste(Key.MediaPlayPause)
        warte { !sichtbar("Pause") }
        // 30 s vor gehen über das Ende des 2,4-s-Films hinaus: die Stelle steht am Ende.
        taste(Key.DirectionRight)
        warte { sichtbar("0:02 / 0:02") }
        taste(Key.DirectionLeft)
        warte { sichtbar("0:00 / 0:02") }
    }

    @Test
    fun menuTasteOeffnetSchnellmenueUndLautstaerkeWirkt() {
        zeige(strom("ZDF HD", "live", 102, "ts"), isLive = true)
        bereit()
        MenuKeyEvents.emit()
        warte { sichtbar("Schnellmenü") }
        compose.onNodeWithText("Lautstärke").performClick()
        warte { sichtbar("Lautstärke 100 %") }
        taste(Key.DirectionLeft)
        warte { sichtbar("Lautstärke 95 %") }
        val einstellungen = UiSettingsRepository(ApplicationProvider.getApplicationContext())
        assertEquals(95, runBlocking { einstellungen.playerVolumePercent.first() })
    }

    @Test
    fun liveAnhaltenSchneidetMitUndSpieltDenMitschnittBisZurueckZuLive() {
        val cache = ApplicationProvider.getApplicationContext<Application>().cacheDir
        fun mitschnitt() = cache.listFiles { f -> f.name.startsWith("timeshift") }.orEmpty()
        zeige(strom("ZDF HD", "live", 102, "ts"), isLive = true)
        bereit()
        // Der Ton des Senders ist 2 s lang: erst ausspielen lassen, sonst beendet sein Ende den eben
        // begonnenen Mitschnitt wieder.
        val ausgespielt = SystemClock.uptimeMillis() + 3_000
        warte { SystemClock.uptimeMillis() >= ausgespielt }
        taste(Key.MediaPlayPause)
        warte { sichtbar("Timeshift angehalten") && mitschnitt().any { it.length() > 0 } }
        taste(Key.MediaPlayPause)
        warte { !sichtbar("Timeshift angehalten") }
        // Der Mitschnitt läuft bis zu seinem Ende, dann geht es zurück zu Live und er wird gelöscht.
        warte { mitschnitt().isEmpty() }
    }

    @Test
    fun externerPlayerStartetUndSeineStelleWirdGespeichert() {
        runBlocking { UiSettingsRepository(ApplicationProvider.getApplicationContext()).setExternerPlayer("org.videolan.vlc") }
        // Eine eigene Folge: ein anderer Test hinterlässt beim Testfilm eine Stelle, deren Angebot das Menü sperrt.
        val film = strom("Die Gegenprobe", "series", 30102, "avi")
        zeige(film, isLive = false)
        bereit()
        MenuKeyEvents.emit()
        warte { sichtbar("Externer Player") }
        compose.onNodeWithText("Externer Player").performClick()
        warte { sichtbar("läuft in org.videolan.vlc") }
        val gestartet = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals("org.videolan.vlc", gestartet.intent.`package`)
        assertEquals("Die Gegenprobe", gestartet.intent.getStringExtra("title"))
        shadowOf(compose.activity).receiveResult(gestartet.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_position", 1_500L).putExtra("extra_duration", 2_400L))
        warte { !sichtbar("läuft in") }
        assertEquals(ResumePoint(1_500L, 2_400L), runBlocking { speicher.load(film.streamUrl) })
    }

    @Test
    fun vorspannWirdUebersprungenUndBeimZurueckspringenVergessen() {
        var vergessen: String? = null
        zeige(strom("Der erste Fall", "series", 30101, "avi"), isLive = false, seriesId = "301", vorspannEnde = 2_400L) { vergessen = it }
        bereit()
        amAnfangAngehalten()
        taste(Key.DirectionRight)
        warte { sichtbar("0:02 / 0:02") }
        // Gleich danach zurück: die gemerkte Stelle war falsch und wird vergessen.
        taste(Key.DirectionLeft)
        warte { vergessen == "301" }
    }

    @Test
    fun unspielbarerStromEndetNachZweiVersuchenImFehler() {
        val vorher = PlaybackErrorDiagnostics.eintraege.value.size
        zeige(strom("Kein Sender", "live", 999, "ts"), isLive = true)
        warte { sichtbar("Wiedergabe nicht möglich") }
        val neu = PlaybackErrorDiagnostics.eintraege.value.drop(vorher)
        assertEquals(3, neu.size)
        assertTrue(neu.all { it.channelName == "Kein Sender" && it.errorCode == "ERROR_CODE_IO_BAD_HTTP_STATUS" })
        assertTrue(neu[1].detail.endsWith("automatischer Versuch 2 von 2"))
    }

    @Test
    fun kaputtesAviSpieltDurchDenFlicker() {
        val fehler = PlaybackErrorDiagnostics.eintraege.value.size
        zeige(strom("Die Bildstörung", "movie", 202, "avi"), isLive = false)
        bereit()
        taste(Key.DirectionRight)
        warte { sichtbar("0:02 / 0:02") }
        assertEquals(fehler, PlaybackErrorDiagnostics.eintraege.value.size)
    }

    @Test
    fun verlasseneFolgeBietetIhreStelleAn() {
        // Eine Folge, die kein anderer Test spielt: gespeicherte Stellen bleiben über die Tests hinweg.
        val folge = strom("Ebbe", "series", 30211, "avi")
        zeige(folge, isLive = false, seriesId = "302", vorspannEnde = 1_600L)
        bereit()
        // Mit dem Vorspann-Sprung auf 1,6 s: so steht die kurze Folge sicher vor ihrem Ende.
        amAnfangAngehalten()
        taste(Key.DirectionRight)
        warte { sichtbar("0:01 / ") }
        sichtbar = false
        warte { runBlocking { speicher.load(folge.streamUrl) } != null }
        sichtbar = true
        warte { sichtbar("Weiterschauen ab 0:01") }
    }

    @Test
    fun zuEndeGeseheneFolgeBietetKeineStelleAn() {
        val folge = strom("Rückkehr", "series", 30201, "avi")
        runBlocking { speicher.save(folge.streamUrl, 2_400L, 2_400L) }
        zeige(folge, isLive = false)
        bereit()
        assertFalse(sichtbar("Weiterschauen ab"))
    }

    @Test
    fun haengenderSenderWirdNeuGeladenUndDannGemeldet() {
        val vorher = FreezeDiagnostics.eintraege.value.size
        zeige(strom("Hänger TV", "live", 112, "ts"), isLive = true)
        warte { FreezeDiagnostics.eintraege.value.drop(vorher).any { !it.neuGeladen } }
        val neu = FreezeDiagnostics.eintraege.value.drop(vorher)
        assertEquals(listOf(true, true, false), neu.map { it.neuGeladen })
        assertTrue(neu.all { it.kanal == "Hänger TV" && it.stillstandMs >= 5_000 })
    }

    companion object {
        private lateinit var anbieter: XtreamAnbieter

        @BeforeClass
        @JvmStatic
        fun starten() {
            anbieter = XtreamAnbieter().starten()
        }

        @AfterClass
        @JvmStatic
        fun stoppen() {
            anbieter.stoppen()
        }
    }
}
