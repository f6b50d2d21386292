/*
 * Records uncaught exceptions as CrashEvents (with memory figures, version and device) in a file
 * before the process dies, and hands them to the "Abstürze" page on the next start. The previous
 * default handler still runs afterwards, so the crash itself is not swallowed.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.StateFlow

object CrashDiagnostics {
    private val protokoll = DiagnoseProtokoll("crash_log.jsonl", CrashEvent.serializer(), hoechstens = 20)

    val eintraege: StateFlow<List<CrashEvent>> get() = protokoll.eintraege

    fun init(context: Context, versionName: String) {
        protokoll.laden(context)
        val vorher = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, fehler ->
            // Whatever goes wrong while writing must not hide the crash from the previous handler.
            runCatching { protokoll.anhaengen(ereignis(fehler, versionName)) }
            vorher?.uncaughtException(thread, fehler)
        }
    }

    private fun ereignis(fehler: Throwable, versionName: String): CrashEvent {
        val laufzeit = Runtime.getRuntime()
        val mb = 1024 * 1024
        return CrashEvent(
            atMs = System.currentTimeMillis(),
            typ = fehler.javaClass.name,
            nachricht = fehler.message.orEmpty(),
            stelle = fehler.stackTrace.firstOrNull()?.toString().orEmpty(),
            stapel = fehler.stackTraceToString().take(8_000),
            freierSpeicherMb = ((laufzeit.maxMemory() - laufzeit.totalMemory() + laufzeit.freeMemory()) / mb).toInt(),
            maxSpeicherMb = (laufzeit.maxMemory() / mb).toInt(),
            versionsname = versionName,
            geraet = "${Build.MANUFACTURER} ${Build.MODEL}",
        )
    }
}
