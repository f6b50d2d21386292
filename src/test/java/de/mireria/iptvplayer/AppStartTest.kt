/* Der App-Start: Diagnosen, Bildlader mit Speicherbudget, Erinnerungen, Absturz-Protokoll. */
package de.mireria.iptvplayer

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import de.mireria.iptvplayer.erinnerung.Erinnerung
import de.mireria.iptvplayer.erinnerung.Erinnerungen
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks what IptvPlayerApp sets up at start under Robolectric: the image loader's memory limit,
 * the playback-error log, the crash handler and reminder alarms. The diagnostics and reminder
 * objects are process-wide singletons that are initialised against the application context and
 * keep their entries in files. That is why two of the tests call init a second time, which acts as
 * a new process reading the file back. The reminder test writes its file directly and lets
 * Erinnerungen.allesNeuStellen rebuild both the alarms and the file.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The cast only works because Robolectric creates the app's own Application class.
     */
    private val app = ApplicationProvider.getApplicationContext<IptvPlayerApp>()

    @Test
    fun bildladerNimmtDasSpeicherbudget() {
        // The !! requires the image loader to have a memory cache at all, and its maxSize must
        // equal the computed budget.
        assertEquals(MemoryBudget.bilderCacheBytes(app), app.imageLoader.memoryCache!!.maxSize)
    }

    @Test
    fun protokollUeberstehtDenNeustart() {
        PlaybackErrorDiagnostics.record(PlaybackErrorEvent(1L, "ZDF", false, "ERROR_CODE_DECODING_FAILED", "kaputt"))
        // Ein neuer Prozess liest die Datei beim Start wieder ein.
        PlaybackErrorDiagnostics.init(app)
        // Exactly one entry is expected, so reading the file back in init does not duplicate the
        // event already recorded.
        assertEquals(listOf("ZDF"), PlaybackErrorDiagnostics.eintraege.value.map { it.channelName })
    }

    @Test
    fun absturzWirdMitVersionAufgezeichnetUndWeitergereicht() {
        var weitergereicht: Throwable? = null
        // A previous handler is installed first, so CrashDiagnostics.init has one to pass crashes
        // on to, and the lambda captures what it receives.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> weitergereicht = e }
        CrashDiagnostics.init(app, "3.75.3-solo")
        val fehler = IllegalStateException("Bild fehlt")
        // Calls the installed handler directly, so the crash is recorded without any thread
        // actually dying.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), fehler)
        // The same Throwable instance must reach the previous handler.
        assertEquals(fehler, weitergereicht)
        val ereignis = CrashDiagnostics.eintraege.value.last()
        // typ holds the fully qualified class name, and versionsname is the string passed to init.
        assertEquals("java.lang.IllegalStateException", ereignis.typ)
        assertEquals("3.75.3-solo", ereignis.versionsname)
        // Die Datei trägt den Absturz in den nächsten Start.
        CrashDiagnostics.init(app, "3.75.3-solo")
        assertEquals("Bild fehlt", CrashDiagnostics.eintraege.value.last().nachricht)
    }

    @Test
    fun erinnerungenWerdenNeuGestelltVergangeneFallenWeg() {
        val jetzt = System.currentTimeMillis()
        val datei = File(app.filesDir, "erinnerungen.json")
        // Worked example: one reminder is a minute in the past and one is an hour ahead.
        datei.writeText(
            Json.encodeToString(
                listOf(
                    Erinnerung("alt", jetzt - 60_000, "Tagesschau", "Das Erste"),
                    Erinnerung("neu", jetzt + 3_600_000, "Tatort", "Das Erste"),
                ),
            ),
        )
        Erinnerungen.allesNeuStellen(app)
        val wecker = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Only the future reminder gets an alarm, at exactly its stored time.
        assertEquals(listOf(jetzt + 3_600_000), wecker.map { it.triggerAtTime })
        // The rewritten file keeps the future entry and drops the past one.
        assertTrue(datei.readText().contains("Tatort") && !datei.readText().contains("Tagesschau"))
    }
}
