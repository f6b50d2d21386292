/*
 * What the player screen draws over the picture: the status and notices, the info bar with the
 * programme and the picture info line, the intro hint, the resume offer, and the overlays the
 * quick menu opens (quick menu, channel list, EPG grid, track lists, volume, audio offset, record
 * menu). The states live in PlayerZustand; keys are handled by PlayerZustand.taste.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.AccentTeal
import de.mireria.iptvplayer.ui.theme.SurfaceDark
import de.mireria.iptvplayer.ui.theme.TextPrimary
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.theme.infoleistenHintergrund
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import java.util.Date
import java.util.Locale

/**
 * Turns epoch milliseconds into a 24-hour "HH:mm" clock time in the device's default time zone,
 * building a new formatter on each call.
 */
private fun uhrzeit(ms: Long) = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(ms))

/**
 * Draws the notice stack at the top, the channel info bar at the bottom and the resume dialog in
 * the centre, all from PlayerZustand and the player's own position and duration.
 */
@Composable
internal fun BoxScope.PlayerHinweise(
    s: PlayerZustand,
    kanal: Channel?,
    catchUp: EpgProgram?,
    live: Boolean,
    player: ExoPlayer,
    bildInfo: String?,
    epgByChannel: Map<String, List<EpgProgram>>,
    fokus: FocusRequester,
) {
    // Ready is the only state that gives no status line, so the status disappears once playback
    // runs.
    val status = when (val st = s.playbackStatus.value) {
        PlaybackStatus.Buffering -> "Lädt …"
        PlaybackStatus.Ready -> null
        is PlaybackStatus.Retrying -> "Neuer Versuch ${st.attempt} von ${st.max} … (${st.detail})"
        is PlaybackStatus.Error -> "Wiedergabe nicht möglich: ${st.message}"
    }
    // listOfNotNull drops every notice whose condition fails, and the order here is the order on
    // screen from the top down. s.now is refreshed once a second by the clock loop in
    // PlayerScreen, so the intro hint vanishes at most a second after introHintUntil.
    val hinweise = listOfNotNull(
        status,
        s.videoFormatOhneDecoder.value?.let { "Kein Dekoder für $it" },
        "Keine abspielbare Tonspur – Ton abgeschaltet".takeIf { s.audioGivenUpNotice.value },
        "Pause".takeIf { s.isPaused.value && !live },
        "Timeshift angehalten seit ${uhrzeit(s.timeshiftPausiertSeit.longValue)}".takeIf { s.timeshiftAngehalten.value },
        "Vorspann überspringen: ►►".takeIf { s.now.longValue < s.introHintUntil.longValue },
        s.meldung.value,
    )
    Column(Modifier.align(Alignment.TopCenter).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each notice gets its own translucent black backing so it stays readable over bright
        // pictures.
        hinweise.forEach { Text(it, color = TextPrimary, modifier = Modifier.background(Color(0xAA000000)).padding(8.dp)) }
    }
    // The info bar stays up while buffering, retrying or after an error, not only while the
    // transport or EPG overlay is shown, so the channel name remains visible during problems.
    if (kanal != null && (s.epgOverlayOpen.value || s.transportSichtbar() || s.playbackStatus.value != PlaybackStatus.Ready)) {
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().infoleistenHintergrund().padding(16.dp)) {
            Text(listOfNotNull(kanal.channelNumber?.toString(), kanal.name).joinToString("  "),
                color = TextPrimary, style = MaterialTheme.typography.titleLarge)
            // During catch-up the bar shows the chosen past programme; otherwise it looks up the
            // programme running now.
            val jetzt = catchUp ?: sendungZur(kanal, epgByChannel, s.now.longValue)
            jetzt?.let { Text("${uhrzeit(it.start)}–${uhrzeit(it.stop)}  ${it.title}", color = AccentGold) }
            // The "Danach" line is built only for live viewing and is looked up at the current
            // programme's stop time. When there is no current programme, -1 is passed instead.
            if (catchUp == null) sendungZur(kanal, epgByChannel, jetzt?.stop ?: -1)?.let {
                Text("Danach ${uhrzeit(it.start)}  ${it.title}", color = TextSecondary)
            }
            // The position is shown for on-demand titles and while a timeshift plays. The duration
            // is added only when positive, so an unknown duration drops the " / …" part. For
            // example, 125000 ms of 3725000 reads "2:05 / 1:02:05".
            if (!live || s.timeshiftSpielt.value) {
                val dauer = player.duration.takeIf { it > 0 }
                Text(zeitText(s.positionMs.longValue) + (dauer?.let { " / ${zeitText(it)}" } ?: ""), color = TextSecondary)
            }
            bildInfo?.let { Text(it, color = TextSecondary) }
        }
    }
    s.resumeOffer.value?.let { angebot ->
        val ja = remember { FocusRequester() }
        Column(
            Modifier.align(Alignment.Center).background(SurfaceDark).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Weiterschauen ab ${zeitText(angebot.positionMs)}?", color = TextPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // "Fortsetzen" seeks to the saved point and starts playback. It then clears the
                // offer and hands focus back to the screen box, so remote keys reach
                // PlayerZustand.taste again.
                Button(onClick = {
                    player.seekTo(angebot.positionMs)
                    player.play()
                    s.resumeOffer.value = null
                    fokus.requestFocus()
                }, Modifier.focusRequester(ja)) { Text("Fortsetzen") }
                // "Von vorn" discards the saved point by seeking to 0, then follows the same steps
                // as "Fortsetzen".
                Button(onClick = {
                    player.seekTo(0)
                    player.play()
                    s.resumeOffer.value = null
                    fokus.requestFocus()
                }) { Text("Von vorn") }
            }
        }
        // The effect is keyed by the offer, so each new offer moves focus to "Fortsetzen" once it
        // is composed.
        LaunchedEffect(angebot) { ja.requestFocus() }
    }
}

/** Eine Auswahlliste mit hervorgehobener Zeile; ein Klick wählt die Zeile. */
@Composable
private fun Auswahl(titel: String, zeilen: List<String>, hervor: Int, modifier: Modifier, onWahl: (Int) -> Unit) {
    // The list has a fixed width of 360 dp on a 94 % opaque surface.
    Column(modifier.background(SurfaceDark.copy(alpha = 0.94f)).padding(16.dp).width(360.dp)) {
        Text(titel, color = AccentTeal, style = MaterialTheme.typography.titleMedium)
        // At most 12 rows are shown, and the highlight is kept at the sixth visible row where
        // possible. With 30 rows and hervor 20, von is 15, showing rows 15–26. With hervor 28, von
        // would be 23 but is clamped to 18, showing rows 18–29. With 12 rows or fewer, von stays
        // 0.
        val von = (hervor - 5).coerceIn(0, (zeilen.size - 12).coerceAtLeast(0))
        // withIndex comes before drop, so i stays the absolute list index. The highlight test and
        // onWahl therefore use the same index as taste.
        zeilen.withIndex().drop(von).take(12).forEach { (i, zeile) ->
            Text(
                zeile,
                color = if (i == hervor) Color.Black else TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
                    .background(if (i == hervor) AccentGold else Color.Transparent)
                    .clickable { onWahl(i) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Draws every overlay whose flag in PlayerZustand is set, so more than one can appear at once.
 * Clicks here perform the same steps as OK does in taste.
 */
@Composable
internal fun BoxScope.PlayerOverlays(
    s: PlayerZustand,
    eintraege: List<Pair<String, QuickMenuAction>>,
    channels: List<Channel>,
    epgByChannel: Map<String, List<EpgProgram>>,
    tonVersatzMs: Int,
    lautstaerke: Int,
    kanal: Channel?,
    live: Boolean,
    url: String,
    player: ExoPlayer,
    scope: CoroutineScope,
    aktion: (QuickMenuAction) -> Unit,
    stellen: (Int) -> Unit,
) {
    // The quick menu and the track lists share this right-hand placement.
    val rechts = Modifier.align(Alignment.CenterEnd).padding(24.dp)
    if (s.quickMenuOpen.value) {
        // eintraege is the same list taste scrolls through, so the clicked row index maps straight
        // back to its action.
        Auswahl("Schnellmenü", eintraege.map { it.first }, s.quickMenuHighlight.intValue, rechts) { aktion(eintraege[it].second) }
    }
    if (s.showChannelList.value) {
        Auswahl("Senderliste", channels.map { it.name }, s.channelListHighlight.intValue, Modifier.align(Alignment.CenterStart).padding(24.dp)) {
            // Setting catchUpForIndex to -1 makes the newly chosen channel play its live stream.
            // The changed currentIndex changes the url, and that makes PlayerScreen reload.
            s.catchUpForIndex.intValue = -1
            s.currentIndex.intValue = it
            s.showChannelList.value = false
        }
    }
    if (s.audioTrackOverlayOpen.value || s.subtitleOverlayOpen.value) {
        val ton = s.audioTrackOverlayOpen.value
        // Subtitles get a leading null row shown as "Aus", so subtitle track k sits at row k+1.
        // trackHighlight indexes this same combined list in taste.
        val spuren = if (ton) s.audioTracks.value else listOf(null) + s.subtitleTracks.value
        // The check mark goes on each selected track, and on "Aus" when subtitles are disabled.
        val zeilen = spuren.map { sp -> (sp?.label ?: "Aus") + if (sp?.selected == true || (sp == null && s.subtitlesDisabled.value)) "  ✓" else "" }
        Auswahl(if (ton) "Tonspur" else "Untertitel", zeilen, s.trackHighlight.intValue, rechts) {
            waehleSpur(player, ton, spuren[it])
            // Both flags are cleared, because only one of the two overlays can have been open.
            s.audioTrackOverlayOpen.value = false
            s.subtitleOverlayOpen.value = false
        }
    }
    if (s.volumeOverlayOpen.value || s.tonVersatzOverlayOpen.value) {
        // Positive offsets get an explicit plus sign, while negative values carry their own minus:
        // 50 reads "+50 ms", -25 reads "-25 ms" and 0 reads "0 ms".
        val text = if (s.volumeOverlayOpen.value) "Lautstärke $lautstaerke %" else "Ton-Versatz ${if (tonVersatzMs > 0) "+" else ""}$tonVersatzMs ms"
        Row(Modifier.align(Alignment.BottomCenter).padding(48.dp).background(SurfaceDark).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrows call stellen with -1 or +1, which moves the volume by 5 % or the audio
            // offset by 25 ms.
            Text("◄", color = AccentGold, modifier = Modifier.clickable { stellen(-1) })
            Text(text, color = TextPrimary)
            Text("►", color = AccentGold, modifier = Modifier.clickable { stellen(1) })
        }
    }
    if (s.epgGridOpen.value) {
        // The dimmed full-screen backdrop carries detectGridTapClose for epgGridOpen, while the
        // centre panel carries detectGridTapSelection.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { detectGridTapClose(s.epgGridOpen) }) {
            Column(
                Modifier.align(Alignment.Center).fillMaxWidth(0.9f).background(SurfaceDark).padding(16.dp)
                    .pointerInput(channels, epgByChannel) {
                        detectGridTapSelection(channels, s.gridChannelIndex, epgByChannel, s.gridSelectedTime, s.now, s.currentIndex, s.catchUpForIndex, s.catchUpProgram, s.epgGridOpen)
                    },
            ) {
                Text("Programmführer · ${uhrzeit(s.gridSelectedTime.longValue)}", color = AccentTeal, style = MaterialTheme.typography.titleMedium)
                val gewaehlt = s.gridChannelIndex.intValue
                // Up to seven channels are listed, starting three above the selected one and
                // clamped at the top. gewaehlt 10 shows channels 7–13, and gewaehlt 1 shows 0–6.
                // Near the end of the list fewer rows appear.
                channels.withIndex().drop((gewaehlt - 3).coerceAtLeast(0)).take(7).forEach { (i, k) ->
                    val sendungen = epgByChannel[epgSchluessel(k)].orEmpty().sortedWith(EpgProgramStartComparator())
                        .filter { it.stop > s.gridSelectedTime.longValue - 3_600_000L }.take(4)
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(k.name, color = if (i == gewaehlt) AccentGold else TextPrimary, maxLines = 1, modifier = Modifier.width(180.dp))
                        sendungen.forEach { p ->
                            val zelle = i == gewaehlt && s.gridSelectedTime.longValue in p.start until p.stop
                            Text("${uhrzeit(p.start)} ${p.title}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                                color = if (zelle) Color.Black else TextSecondary,
                                modifier = Modifier.weight(1f).background(if (zelle) AccentGold else Color.Transparent).padding(4.dp))
                        }
                    }
                }
            }
        }
    }
    // The record menu needs a channel. It receives that channel only while live and null
    // otherwise, and its feedback text goes into meldung, which PlayerScreen clears after six
    // seconds.
    if (s.recordMenuState.value != RecordMenuState.Closed && kanal != null) {
        Box(Modifier.align(Alignment.Center)) {
            AufnahmeMenue(s.recordMenuState, kanal.takeIf { live }, epgByChannel[epgSchluessel(kanal)].orEmpty(), kanal.name, url, s.now.longValue,
                { s.meldung.value = it }, scope)
        }
    }
}
