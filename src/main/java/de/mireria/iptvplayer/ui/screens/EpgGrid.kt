/*
 * The EPG grid's rules: which programme a grid cell means, moving the selection from programme to
 * programme, acting on the selection (switch to the channel, or play a past programme from the
 * provider's archive), and the archive URL of a programme.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Unter diesem Schlüssel stehen die Sendungen eines Senders im EPG. */
internal fun epgSchluessel(channel: Channel): String = channel.tvgId.orEmpty()

/** Die Sendung eines Senders, die zur Zeit [zeit] läuft, oder null. */
internal fun sendungZur(channel: Channel?, epgByChannel: Map<String, List<EpgProgram>>, zeit: Long): EpgProgram? =
    channel?.let { epgByChannel[epgSchluessel(it)] }?.firstOrNull { zeit >= it.start && zeit < it.stop }

/** Start der nächsten (vorwärts) oder vorigen Sendung; ohne EPG eine Stunde weiter oder zurück. */
internal fun naechsteSendung(channel: Channel?, epgByChannel: Map<String, List<EpgProgram>>, zeit: Long, vorwaerts: Boolean): Long {
    val sendungen = channel?.let { epgByChannel[epgSchluessel(it)] }.orEmpty().sortedWith(EpgProgramStartComparator())
    val ziel = if (vorwaerts) sendungen.firstOrNull { it.start > zeit } else sendungen.lastOrNull { it.stop <= zeit }
    return ziel?.start ?: (zeit + if (vorwaerts) 3_600_000L else -3_600_000L)
}

/**
 * Wählt die Zelle des Rasters: eine vergangene Sendung eines Senders mit Archiv wird nachgeholt,
 * sonst wird auf den Sender umgeschaltet. Das Raster schließt sich.
 */
internal fun activateGridSelection(
    channels: List<Channel>,
    gridChannelIndex: MutableIntState,
    epgByChannel: Map<String, List<EpgProgram>>,
    gridSelectedTime: MutableLongState,
    now: MutableLongState,
    currentIndex: MutableIntState,
    catchUpForIndex: MutableIntState,
    catchUpProgram: MutableState<EpgProgram?>,
    epgGridOpen: MutableState<Boolean>,
) {
    val index = gridChannelIndex.intValue
    val kanal = channels.getOrNull(index) ?: return
    val sendung = sendungZur(kanal, epgByChannel, gridSelectedTime.longValue)
    if (sendung != null && sendung.stop <= now.longValue && kanal.tvArchive) {
        catchUpProgram.value = sendung
        catchUpForIndex.intValue = index
    } else {
        catchUpForIndex.intValue = -1
        catchUpProgram.value = null
    }
    currentIndex.intValue = index
    epgGridOpen.value = false
}

/**
 * Archiv-Adresse einer Sendung beim Anbieter: aus …/live/benutzer/passwort/ID.ts wird
 * …/timeshift/benutzer/passwort/minuten/JJJJ-MM-TT:HH-MM/ID.ts.
 */
internal fun catchUpUrl(channel: Channel, sendung: EpgProgram): String? {
    val teile = Regex("^(.*)/live/([^/]+)/([^/]+)/([^/.]+)(\\.\\w+)?$").find(channel.streamUrl)?.groupValues ?: return null
    val minuten = ((sendung.stop - sendung.start) / 60_000L).coerceAtLeast(1)
    val beginn = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).format(Date(sendung.start))
    val id = channel.streamId ?: teile[4]
    return "${teile[1]}/timeshift/${teile[2]}/${teile[3]}/$minuten/$beginn/$id${teile[5].ifEmpty { ".ts" }}"
}
