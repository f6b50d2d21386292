/*
 * Stands in for the Android device that starts the app (the README's start command):
 *   mvn -B -q test -Dtest=Start -Dtasten=DPAD_DOWN,DPAD_CENTER,BACK
 * It starts the server stand-ins that exist (the IPTV provider, with a line "Demo-Anbieter" pointed at
 * it stored as the last used one), then IptvPlayerApp and MainActivity in Robolectric on
 * a 1080p TV screen, presses the keys given in -Dtasten (KeyEvent names, with or without
 * "KEYCODE_"), and prints what the screen shows after the start and after each key: the Compose
 * semantics tree of every window, and each activity start the app asked for. Without native
 * graphics here it writes no picture. -Dziel (with -Dkanal) puts a launcher order into the start intent.
 */
package host

import android.app.Application
import android.os.Looper
import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.data.repository.LineRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.servers.AufnahmeServer
import stubs.servers.SupportServer
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule
    val regel = createEmptyComposeRule()

    @Test
    fun start() {
        // Server stand-ins start here, before the app shows.
        RecordingApi.server = AufnahmeServer(File(System.getProperty("java.io.tmpdir"), "iptv-aufnahmen")).starten().adresse
        SupportApi.server = SupportServer().starten().adresse
        val anbieter = XtreamAnbieter().starten()
        runBlocking {
            val lines = LineRepository(ApplicationProvider.getApplicationContext())
            lines.addLine(Line("demo", "Demo-Anbieter", anbieter.adresse, "demo", "geheim"))
            lines.setLastLineId("demo")
        }
        lateinit var fenster: MainActivity
        // Ein Auftrag wie von einer Launcher-Verknüpfung im Start-Intent (-Dziel=aufnahmen, live, ..., kanal mit -Dkanal).
        val start = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(LauncherSprung.EXTRA_ZIEL, System.getProperty("ziel"))
            .putExtra(LauncherSprung.EXTRA_KANAL, System.getProperty("kanal"))
        ActivityScenario.launch<MainActivity>(start).onActivity { fenster = it }
        regel.waitForIdle()
        warteAufServer()
        zeigen("Start")
        val tasten = System.getProperty("tasten").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (taste in tasten) {
            val code = KeyEvent.keyCodeFromString(if (taste.startsWith("KEYCODE_")) taste else "KEYCODE_$taste")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unbekannte Taste: $taste" }
            // Wie auf dem Gerät geht die Taste an das oberste Fenster (einen offenen Dialog zuerst).
            val oben = WindowManagerGlobal.getInstance().windowViews.last()
            oben.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            oben.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            regel.waitForIdle()
            warteAufServer()
            if (fenster.isFinishing) {
                println("== $taste: App beendet")
                return
            }
            zeigen(taste)
        }
    }

    /** Wartet (höchstens 10 s), bis kein Verbindungsaufbau und keine Ladeanzeige mehr zu sehen ist. */
    private fun warteAufServer() {
        regel.waitUntil(10_000) {
            regel.onAllNodes(hasText("Verbinde mit", substring = true)).fetchSemanticsNodes().isEmpty() &&
                regel.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // Der Player lädt auf seinem eigenen Thread: die Uhren (Looper und Compose) weiterlaufen lassen, bis er spielt.
        val ende = System.currentTimeMillis() + 10_000
        while (regel.onAllNodes(hasText("Lädt …")).fetchSemanticsNodes().isNotEmpty() && System.currentTimeMillis() < ende) {
            regel.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun zeigen(nach: String) {
        val fenster = regel.onAllNodes(isRoot())
        val anzahl = fenster.fetchSemanticsNodes().size
        println("== $nach ($anzahl Fenster)")
        for (i in 0 until anzahl) println(fenster[i].printToString(maxDepth = Int.MAX_VALUE))
        // Was die App an andere Activities übergibt (Robolectric startet sie nicht), je eine Zeile.
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        generateSequence { app.nextStartedActivity }.forEach { start ->
            val extras = start.extras?.let { e -> e.keySet().joinToString(",") { "${it.removePrefix("de.mireria.iptvplayer.quest.")}=${e.get(it)}" } }
            println("== startet ${start.component?.className ?: start.action} ${start.data ?: ""} ${extras.orEmpty()}")
        }
    }
}
