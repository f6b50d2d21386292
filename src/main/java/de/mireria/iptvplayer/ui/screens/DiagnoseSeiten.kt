/*
 * The diagnostics pages behind "Diagnose": each lists what its diagnostics object recorded (zap
 * times, picture stalls, playback errors, crashes), or what it reads right now (memory, the keys
 * pressed on this page). Every entry is a focusable row, so the remote scrolls through long lists;
 * the newest entry comes first and carries the initial focus.
 */
package de.mireria.iptvplayer.ui.screens

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.view.KeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.imageLoader
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.util.CrashEvent
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.ZapMessung
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates a new formatter on each call: day and month without a year, then the time, in the
 * device's default time zone.
 */
private fun zeitpunkt(ms: Long): String = SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMANY).format(Date(ms))

/**
 * Milliseconds as seconds with one decimal and a German comma: 1340 becomes "1,3 s".
 */
private fun sekunden(ms: Long): String = String.format(Locale.GERMANY, "%.1f s", ms / 1000.0)

/** Eine Diagnose-Zeile: fokussierbar, damit die Fernbedienung durch lange Listen scrollt. */
@Composable
private fun DiagnoseZeile(titel: String, text: String, fokus: FocusRequester? = null) {
    // The empty click exists only so the row can be focused and scrolled to. The requester is
    // attached only when one is passed.
    FocusableRow(onClick = {}, modifier = fokus?.let { Modifier.focusRequester(it) } ?: Modifier) {
        Column {
            Text(titel, color = AccentGold, style = MaterialTheme.typography.titleMedium)
            if (text.isNotEmpty()) {
                Text(text, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** Eine Seite aus Zeilen (Titel, Text), die erste mit dem Anfangsfokus; leer steht [leer] da. */
@Composable
private fun DiagnoseListe(titel: String, leer: String, zeilen: List<Pair<String, String>>) {
    // Exactly one row gets this requester: the placeholder when the list is empty, otherwise the
    // first row.
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite(titel) {
        if (zeilen.isEmpty()) {
            DiagnoseZeile(leer, "", fokus)
        }
        zeilen.forEachIndexed { i, (kopf, text) -> DiagnoseZeile(kopf, text, fokus.takeIf { i == 0 }) }
    }
}

@Composable
fun ZapZeitScreen(messungen: List<ZapMessung>) {
    // The summary row comes first, and only when measurements exist. For 800 and 1200 ms fast and
    // 2000 ms normal, it reads "Durchschnitt 1,3 s · schnell: 1,0 s · normal: 2,0 s · 3
    // Messungen". A group with no entries is left out.
    val zeilen = buildList {
        if (messungen.isNotEmpty()) {
            val schnell = messungen.filter { it.fastZap }
            val normal = messungen.filter { !it.fastZap }
            add(
                "Durchschnitt ${sekunden(messungen.map { it.zapMs }.average().toLong())}" to
                    listOfNotNull(
                        schnell.takeIf { it.isNotEmpty() }?.let { "schnell: ${sekunden(it.map { m -> m.zapMs }.average().toLong())}" },
                        normal.takeIf { it.isNotEmpty() }?.let { "normal: ${sekunden(it.map { m -> m.zapMs }.average().toLong())}" },
                        "${messungen.size} Messungen",
                    ).joinToString(" · "),
            )
        }
        // A reversed view of the list, so the entry added last is listed right under the summary.
        messungen.asReversed().forEach {
            add(sekunden(it.zapMs) to "${zeitpunkt(it.atMs)} · ${if (it.fastZap) "schnelles Umschalten" else "normales Umschalten"}")
        }
    }
    DiagnoseListe("Umschaltzeit", "Noch nicht umgeschaltet", zeilen)
}

@Composable
fun FreezeLogScreen() {
    // Collected as state, so the page updates while it is open when new stalls are recorded.
    val eintraege by FreezeDiagnostics.eintraege.collectAsState()
    DiagnoseListe(
        "Bild-Aussetzer",
        "Keine Aussetzer aufgezeichnet",
        eintraege.asReversed().map {
            "${it.kanal.ifEmpty { "Unbekannt" }}: ${sekunden(it.stillstandMs)} ${if (it.nurBild) "nur Bild" else "Bild und Ton"}" to
                "${zeitpunkt(it.atMs)}${if (it.neuGeladen) " · neu geladen" else ""}"
        },
    )
}

@Composable
fun PlaybackErrorLogScreen() {
    val eintraege by PlaybackErrorDiagnostics.eintraege.collectAsState()
    DiagnoseListe(
        "Wiedergabe-Fehler",
        "Keine Fehler aufgezeichnet",
        eintraege.asReversed().map {
            "${it.channelName.ifEmpty { "Unbekannt" }} · ${it.errorCode}" to
                "${zeitpunkt(it.timestampMs)} · ${if (it.isLive) "Live" else "Film/Serie"}\n${it.detail}"
        },
    )
}

@Composable
fun CrashLogScreen(abstuerze: List<CrashEvent>) {
    // Only the part of the type after the last dot is shown, so "java.lang.IllegalStateException"
    // becomes "IllegalStateException". The location follows on its own line.
    DiagnoseListe(
        "Abstürze",
        "Keine Abstürze aufgezeichnet",
        abstuerze.asReversed().map {
            "${it.typ.substringAfterLast('.')}: ${it.nachricht}" to
                "${zeitpunkt(it.atMs)} · Version ${it.versionsname} · ${it.geraet}\n" +
                "Speicher frei ${it.freierSpeicherMb} von ${it.maxSpeicherMb} MB\n${it.stelle}"
        },
    )
}

/** Der Speicher, wie er beim Öffnen der Seite steht. */
@Composable
fun SpeicherScreen() {
    val kontext = LocalContext.current
    // remember has no keys, so all values are read once when the page opens and do not refresh.
    val zeilen = remember {
        val mb = 1024 * 1024
        val laufzeit = Runtime.getRuntime()
        val am = kontext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val geraet = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val cache = kontext.imageLoader.memoryCache
        // Java use is total minus free heap. All figures are whole MB, cut down by integer
        // division. A missing image memory cache counts as 0.
        listOf(
            "App-Speicher (Java)" to "${(laufzeit.totalMemory() - laufzeit.freeMemory()) / mb} von ${laufzeit.maxMemory() / mb} MB belegt",
            "App-Speicher (nativ)" to "${Debug.getNativeHeapAllocatedSize() / mb} MB belegt",
            "Gerät" to "${geraet.availMem / mb} von ${geraet.totalMem / mb} MB frei" +
                if (geraet.lowMemory) " · Speicher knapp" else "",
            "Bilder-Cache" to "${(cache?.size ?: 0) / mb} von ${MemoryBudget.bilderCacheBytes(kontext) / mb} MB " +
                "(Budget bei ${am.memoryClass} MB je App)",
        )
    }
    DiagnoseListe("Speicher", "", zeilen)
}

/** Zeigt zu jeder gedrückten Taste ihren Code; die Taste wirkt trotzdem wie gewohnt. */
@Composable
fun KeyDiagnosticsScreen() {
    // The newest key press is inserted at index 0, and the list is kept to 30 entries by dropping
    // the oldest.
    val tasten = remember { mutableStateListOf<Pair<String, String>>() }
    Column(
        Modifier.onPreviewKeyEvent { ev ->
            if (ev.type == KeyEventType.KeyDown) {
                val nativ = ev.nativeKeyEvent
                tasten.add(0, "${KeyEvent.keyCodeToString(nativ.keyCode)} (${nativ.keyCode})" to "Scancode ${nativ.scanCode} · Gerät ${nativ.device?.name ?: nativ.deviceId}")
                if (tasten.size > 30) tasten.removeAt(tasten.lastIndex)
            }
            // Returning false passes the event on, so the key still acts as usual after being
            // logged.
            false
        },
    ) {
        // The fixed first row keeps the focus while the list below grows.
        DiagnoseListe("Tasten-Diagnose", "", listOf("Eine Taste drücken …" to "Ihr Code erscheint darunter") + tasten)
    }
}
