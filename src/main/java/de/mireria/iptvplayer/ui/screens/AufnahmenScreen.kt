/*
 * The recordings page: the download queue, the running recordings, the recently finished ones and
 * the recorded files, read from the recording server every three seconds and formatted by
 * AufnahmeListe. OK on a waiting download removes it from the queue, on a running recording stops
 * it, on a file plays it. When the focused entry disappears after a refresh, the focus moves to
 * the entry AufnahmeListe.fokusNachfolger names.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.download.DownloadQueue
import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.ui.components.EinstellungsGruppe
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.AufnahmeListe
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Aufnahmen: Warteschlange, laufende, zuletzt beendete Aufnahmen und die Dateien. */
@Composable
fun AufnahmenScreen(onAbspielen: (AufnahmeDatei) -> Unit) {
    // The queue comes from DownloadQueue's flow and updates on its own; the three server lists
    // change only when laden runs.
    val warteschlange by DownloadQueue.entries.collectAsState()
    var laufend by remember { mutableStateOf(emptyList<Recording>()) }
    var beendet by remember { mutableStateOf(emptyList<FinishedRecording>()) }
    var dateien by remember { mutableStateOf(emptyList<AufnahmeDatei>()) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // geladen stays false until the first load has ended either way, so "Keine Aufnahmen" never
    // shows before anything was read.
    var geladen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Calls the server for active recordings, finished ones and files, in that order.
    // zuletztBeendet filters the finished list against the current time.
    suspend fun laden() {
        try {
            // Alle drei Listen auf einmal setzen, damit die Seite einen Stand zeigt.
            val neuLaufend = RecordingApi.listActive()
            val neuBeendet = AufnahmeListe.zuletztBeendet(RecordingApi.listFinished(), System.currentTimeMillis())
            // Every call that can throw has returned before any list is assigned. A failure in any
            // of them therefore leaves all three lists as they were and only sets fehler.
            dateien = RecordingApi.listFiles()
            laufend = neuLaufend
            beendet = neuBeendet
            fehler = null
        } catch (e: Exception) {
            fehler = "Aufnahme-Server nicht erreichbar: ${e.message}"
        }
        // Set after success and after failure, so the page leaves its initial state even when the
        // server is down.
        geladen = true
    }
    // Polls for as long as the screen is in composition; leaving cancels the effect and ends the
    // loop. The pause starts after each load, so one cycle lasts the load time plus three seconds.
    LaunchedEffect(Unit) {
        while (true) {
            laden()
            delay(3000)
        }
    }

    // Schlüssel der Einträge in Bildschirm-Reihenfolge, für den Fokus-Nachfolger.
    val schluessel = warteschlange.map { AufnahmeListe.PREFIX_WARTE + it.id } +
        laufend.map { AufnahmeListe.PREFIX_AKTIV + it.id } +
        beendet.map { AufnahmeListe.PREFIX_BEENDET + it.id } +
        dateien.map { AufnahmeListe.PREFIX_DATEI + it.name }
    // One FocusRequester per key, created on first use in eintrag and kept across refreshes, so a
    // key keeps its requester while its row persists.
    val fokusZiele = remember { HashMap<String, FocusRequester>() }
    // Key of the row that last gained focus, written by onFocusChanged in eintrag.
    var fokus by remember { mutableStateOf<String?>(null) }
    // The key list of the previous run, which fokusNachfolger compares against the new one.
    var vorher by remember { mutableStateOf(emptyList<String>()) }
    // Reruns whenever the key list differs by value from the previous run. vorher is updated
    // before the request, so the next comparison uses this run's list; a null result leaves the
    // focus where it is.
    LaunchedEffect(schluessel) {
        val nachfolger = AufnahmeListe.fokusNachfolger(fokus, vorher, schluessel)
        vorher = schluessel
        // runCatching covers a requester that is not attached to any row at this moment.
        if (nachfolger != null) runCatching { fokusZiele[nachfolger]?.requestFocus() }
    }
    // Attaches the key's requester to a row and records that key as focused when the row gains it.
    fun Modifier.eintrag(key: String): Modifier =
        focusRequester(fokusZiele.getOrPut(key) { FocusRequester() })
            .onFocusChanged { if (it.isFocused) fokus = key }

    EinstellungsSeite("Aufnahmen") {
        // The error shows above the lists, which keep the last state that loaded successfully.
        fehler?.let { Text(it, color = Color(0xFFE57373), style = MaterialTheme.typography.bodyMedium) }
        // The empty note appears only after a successful load and with all four lists empty,
        // including the local queue.
        if (geladen && fehler == null && schluessel.isEmpty()) {
            Text("Keine Aufnahmen", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        if (warteschlange.isNotEmpty()) EinstellungsGruppe("Warteschlange")
        // OK removes the entry from the queue. An entry with an error shows that error in the
        // warning colour instead of the waiting text.
        warteschlange.forEach { eintrag ->
            AufnahmeZeile(
                titel = eintrag.label,
                zeile = eintrag.error ?: "Wartet auf den Download davor",
                warnung = eintrag.error != null,
                wert = "Entfernen",
                onClick = { DownloadQueue.cancel(eintrag.id) },
                modifier = Modifier.eintrag(AufnahmeListe.PREFIX_WARTE + eintrag.id),
            )
        }
        if (laufend.isNotEmpty()) EinstellungsGruppe("Laufend")
        // The right side shows the server's percent when one is given, otherwise "Stoppen"; OK
        // stops the recording in both cases.
        laufend.forEach { aufnahme ->
            AufnahmeZeile(
                titel = aufnahme.channelName,
                zeile = AufnahmeListe.laufendZeile(aufnahme),
                wert = aufnahme.percent?.let { "$it %" } ?: "Stoppen",
                onClick = {
                    scope.launch {
                        // The stop result is kept while laden runs, and the error is set only
                        // afterwards. A successful reload sets fehler to null, which would
                        // otherwise erase the stop message.
                        val stopp = runCatching { RecordingApi.stopRecording(aufnahme.id) }
                        laden()
                        stopp.exceptionOrNull()?.let { fehler = "Aufnahme nicht gestoppt: ${it.message}" }
                    }
                },
                modifier = Modifier.eintrag(AufnahmeListe.PREFIX_AKTIV + aufnahme.id),
            )
        }
        if (beendet.isNotEmpty()) EinstellungsGruppe("Beendet")
        // Finished rows have an empty action and are focusable only so the remote can move through
        // them.
        beendet.forEach { fertig ->
            val status = AufnahmeListe.statusZeile(fertig)
            AufnahmeZeile(
                titel = fertig.channelName,
                zeile = status.text,
                warnung = status.warnung,
                wert = AufnahmeListe.datum(fertig.endedAt),
                onClick = {},
                modifier = Modifier.eintrag(AufnahmeListe.PREFIX_BEENDET + fertig.id),
            )
        }
        if (dateien.isNotEmpty()) EinstellungsGruppe("Dateien")
        dateien.forEach { datei ->
            val art = if (AufnahmeListe.istTon(datei.name)) "Ton" else "Video"
            // Files still growing on the server get a marker behind their type and size.
            val laeuft = if (datei.inProgress) " · wird aufgenommen" else ""
            AufnahmeZeile(
                titel = AufnahmeListe.titelAusDatei(datei.name),
                zeile = "$art · ${AufnahmeListe.groesse(datei.sizeBytes)}$laeuft",
                wert = AufnahmeListe.datum(datei.modifiedAt),
                onClick = { onAbspielen(datei) },
                modifier = Modifier.eintrag(AufnahmeListe.PREFIX_DATEI + datei.name),
            )
        }
    }
}

/** Eine Zeile: Titel und Status links (Status in Warnfarbe bei [warnung]), rechts ein Wert. */
@Composable
private fun AufnahmeZeile(
    titel: String,
    zeile: String,
    wert: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    warnung: Boolean = false,
) {
    FocusableRow(onClick = onClick, modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the remaining width, which pushes the value to the right
            // edge; with wert null, no value is drawn.
            Column(Modifier.weight(1f)) {
                Text(titel, style = MaterialTheme.typography.titleMedium)
                Text(
                    zeile,
                    color = if (warnung) Color(0xFFE57373) else TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (wert != null) {
                Text(
                    wert,
                    color = AccentGold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
        }
    }
}
