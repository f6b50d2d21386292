/*
 * The player's record menu, driven by RecordMenuState. Options lists, for a live channel, the
 * running and the coming programmes from the EPG (each records from now until that programme's
 * end, through RecordingStartAction) and an entry to type an end time (EnteringTime); for a film
 * or episode it offers the download, which goes into the DownloadQueue. Every choice closes the
 * menu (a recording once the server has answered); the outcome comes back as text through
 * rueckmeldung.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.download.DownloadQueue
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.navigation.RecordingStartAction
import de.mireria.iptvplayer.ui.util.formatEpgTime
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Aufnahme-Menü des Players. [channel] ist der laufende Sender (null bei Film/Folge),
 * [sendungen] seine Sendungen aus dem EPG; [titel]/[streamUrl] gelten für den Download.
 */
@Composable
internal fun AufnahmeMenue(
    zustand: MutableState<RecordMenuState>,
    channel: Channel?,
    sendungen: List<EpgProgram>,
    titel: String,
    streamUrl: String,
    jetztMs: Long,
    rueckmeldung: (String) -> Unit,
    // Der Aufruf läuft im Scope des Players weiter: das Menü schließt sich, bevor er fertig ist.
    scope: CoroutineScope = rememberCoroutineScope(),
) {
    val fokus = remember { FocusRequester() }
    // Das Menü schließt erst nach der Antwort: mit ihm endet sein Scope, und die Rückmeldung fiele weg.
    fun aufnehmen(sendung: EpgProgram) {
        scope.launch {
            RecordingStartAction(rueckmeldung, channel!!, sendung).execute()
            zustand.value = RecordMenuState.Closed
        }
    }
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)) {
        Column(Modifier.widthIn(max = 560.dp).padding(16.dp)) {
            Text("Aufnehmen", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            when (zustand.value) {
                RecordMenuState.Closed -> Unit
                RecordMenuState.Options -> if (channel != null) {
                    sendungen.filter { it.stop > jetztMs }.sortedBy { it.start }.take(4).forEachIndexed { i, sendung ->
                        EinstellungsLink(
                            titel = sendung.title,
                            onClick = { aufnehmen(sendung) },
                            modifier = if (i == 0) Modifier.focusRequester(fokus) else Modifier,
                            hinweis = "${formatEpgTime(sendung.start)}–${formatEpgTime(sendung.stop)}",
                            wert = "bis ${formatEpgTime(sendung.stop)}",
                        )
                    }
                    EinstellungsLink(
                        titel = "Endzeit eingeben",
                        onClick = { zustand.value = RecordMenuState.EnteringTime },
                        modifier = if (sendungen.none { it.stop > jetztMs }) Modifier.focusRequester(fokus) else Modifier,
                    )
                } else {
                    EinstellungsLink(
                        titel = "Herunterladen",
                        onClick = {
                            zustand.value = RecordMenuState.Closed
                            DownloadQueue.enqueue(titel) { RecordingApi.startRecording(titel, streamUrl, 0) }
                            rueckmeldung("Download eingereiht: $titel")
                        },
                        modifier = Modifier.focusRequester(fokus),
                        hinweis = "Auf dem Aufnahme-Server, einer nach dem anderen",
                    )
                }
                RecordMenuState.EnteringTime -> {
                    var eingabe by remember { mutableStateOf("") }
                    val stop = endzeit(eingabe, jetztMs)
                    OutlinedTextField(
                        value = eingabe,
                        onValueChange = { eingabe = it.take(5) },
                        modifier = Modifier.fillMaxWidth().focusRequester(fokus),
                        label = { Text("Endzeit (HH:MM)") },
                        singleLine = true,
                    )
                    TvKnopf(
                        onClick = { aufnehmen(EpgProgram(channelId = "", title = channel?.name.orEmpty(), start = jetztMs, stop = stop!!)) },
                        enabled = stop != null,
                    ) {
                        Text(if (stop != null) "Aufnehmen bis ${formatEpgTime(stop)}" else "Aufnehmen")
                    }
                }
            }
        }
    }
    LaunchedEffect(zustand.value) { runCatching { fokus.requestFocus() } }
}

/** "HH:MM" als nächster solcher Zeitpunkt nach [jetztMs]; null, wenn nicht lesbar. */
private fun endzeit(eingabe: String, jetztMs: Long): Long? {
    val teile = Regex("""^(\d{1,2}):?(\d{2})$""").matchEntire(eingabe.trim())?.destructured ?: return null
    val (h, m) = teile.toList().map { it.toInt() }
    if (h > 23 || m > 59) return null
    val kalender = Calendar.getInstance()
    kalender.timeInMillis = jetztMs
    kalender.set(Calendar.HOUR_OF_DAY, h)
    kalender.set(Calendar.MINUTE, m)
    kalender.set(Calendar.SECOND, 0)
    kalender.set(Calendar.MILLISECOND, 0)
    if (kalender.timeInMillis <= jetztMs) kalender.add(Calendar.DAY_OF_MONTH, 1)
    return kalender.timeInMillis
}
