/*
 * Builds the settings pages of a TV-oriented IPTV player in Jetpack Compose. Every page goes
 * through EinstellungsSeite, which supplies the title bar and a centred, scrollable column. The
 * pages themselves hold no settings: they show the values passed in and report every change
 * through their callbacks. The one exception is KinoraumScreen, which keeps unsaved text drafts.
 * Each page attaches the requester from rememberAnfangsFokus to one entry, so that entry receives
 * D-pad focus first. WiedergabeScreen gets its list of player apps from rememberVideoApps, which
 * refreshes the list through aktualisiereApps on every resume and translates between list
 * positions and package names.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.components.EinstellungsAuswahl
import de.mireria.iptvplayer.ui.components.EinstellungsGruppe
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.components.EinstellungsSchalter
import de.mireria.iptvplayer.ui.components.EinstellungsWert
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.AccentTeal
import de.mireria.iptvplayer.ui.theme.FOKUS_FARBEN
import de.mireria.iptvplayer.ui.theme.INFOLEISTEN_FARBEN
import de.mireria.iptvplayer.ui.theme.InfoleistenStil
import de.mireria.iptvplayer.ui.theme.InfoleistenVerlauf
import de.mireria.iptvplayer.ui.theme.LocalFokusFarbe
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.theme.infoleistenHintergrund
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.util.ExternerPlayer
import kotlinx.coroutines.launch

/**
 * Eine Einstellungsseite mit Titelleiste und einer scrollbaren Spalte von Einträgen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EinstellungsSeite(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
    // The inner padding `innen` from the Scaffold keeps the column below the TopAppBar.
    Scaffold(topBar = { TopAppBar(title = { Text(titel) }) }) { innen ->
        val vergroesserung = LocalRowFocusScalePercent.current
        // Die Spalte sitzt mittig und ist so schmal, dass ein um die gewählte Vergrößerung
        // skalierter Eintrag samt 16 dp Rand je Seite noch hineinpasst, höchstens 820 dp.
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(innen),
            contentAlignment = Alignment.TopCenter,
        ) {
            // A focused entry scales around its centre, so its scaled width must fit into the
            // width left after the 16 dp margins. Example: maxWidth 960 dp gives zulaessig 928 dp.
            // At 5 % that allows 928 / 1.05 ≈ 884 dp, which the 820 dp cap cuts to 820 dp. At 25 %
            // it allows 928 / 1.25 ≈ 742 dp, which stays below the cap.
            val zulaessig = maxWidth - 2 * 16.dp
            val breite = minOf(zulaessig / (1 + vergroesserung / 100f), 820.dp)
            // The column itself spans the full width. The horizontal padding of (maxWidth −
            // breite) / 2 on each side leaves exactly breite for the entries and centres them.
            // Example: (960 − 820) / 2 = 70 dp per side.
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = (maxWidth - breite) / 2, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
                content = inhalt,
            )
        }
    }
}

/**
 * Playback settings page. Every value comes from the caller and goes back through its matching
 * callback. The refresh-rate and tunneling parameters have defaults, so callers that never show
 * the picture section can leave them out.
 */
@Composable
fun WiedergabeScreen(
    externerPlayer: String,
    onExternerPlayerChange: (String) -> Unit,
    onOpenAnleitungExtern: () -> Unit,
    fastZap: Boolean,
    onFastZapChange: (Boolean) -> Unit,
    tonVersatzMs: Int,
    onTonVersatzMsChange: (Int) -> Unit,
    vorspannErkennung: Boolean,
    onVorspannErkennungChange: (Boolean) -> Unit,
    bildfrequenzAngleichen: Boolean = false,
    onBildfrequenzAngleichenChange: (Boolean) -> Unit = {},
    videoTunneling: Boolean = false,
    onVideoTunnelingChange: (Boolean) -> Unit = {},
) {
    // The initial focus goes to the first entry, "Abspielen mit".
    val fokus = rememberAnfangsFokus()
    // This list is re-queried on every resume, so a player installed meanwhile appears once the
    // user comes back to this page.
    val videoApps = rememberVideoApps()
    EinstellungsSeite("Wiedergabe") {
        val wahl = listOf("Eingebaut") + videoApps.map { it.name }
        // indexOfFirst returns −1 when no app has the stored package, and adding 1 maps that to
        // option 0, the built-in player. Example: with apps [A, B] and externerPlayer equal to B's
        // package, the result is 1 + 1 = 2, the position of B in wahl. An empty externerPlayer
        // matches no app and so also gives 0.
        val gewaehlt = videoApps.indexOfFirst { it.paket == externerPlayer } + 1
        EinstellungsAuswahl(
            titel = "Abspielen mit",
            optionen = wahl,
            gewaehlt = maxOf(gewaehlt, 0),
            modifier = Modifier.focusRequester(fokus),
            onChange = { index ->
                // Index 0 ist immer der eingebaute Player; die Apps folgen in Reihenfolge.
                onExternerPlayerChange(if (index == 0) "" else videoApps[index - 1].paket)
            },
            hinweis = if (videoApps.isEmpty()) {
                "Für Filme und Serien. Kein anderer Player installiert – siehe Anleitung darunter."
            } else {
                "Für Filme und Serien. Live-TV läuft immer im eingebauten Player."
            },
        )
        // Opens the external-player guide through the caller's callback; this page does not
        // navigate by itself.
        EinstellungsLink(
            titel = "Anleitung: Externer Player",
            onClick = onOpenAnleitungExtern,
            hinweis = "Wann er hilft und wie man ihn einrichtet",
        )
        // A plain on/off switch whose value is held entirely by the caller.
        EinstellungsSchalter(
            titel = "Schnelles Umschalten",
            an = fastZap,
            onChange = onFastZapChange,
            hinweis = "Sender zeigen schneller ein Bild, haben aber weniger Reserve bei wackliger Leitung.",
        )
        // The slider covers −500..500 ms in steps of 25 ms. That makes 41 positions, with 0 in the
        // middle.
        EinstellungsWert(
            titel = "Ton-Versatz",
            wert = tonVersatzMs,
            bereich = -500..500,
            schritt = 25,
            onChange = onTonVersatzMsChange,
            hinweis = "Wenn Lippen und Ton nicht zusammenpassen. Wirkt nicht bei Dolby-Ton, der an die Soundbar durchgereicht wird.",
            anzeige = { ms ->
                when {
                    // The sign sets the direction. For example, 75 is shown as "75 ms später", −50
                    // as "50 ms früher" and 0 as "aus".
                    ms == 0 -> "aus"
                    ms > 0 -> "$ms ms später"
                    else -> "${-ms} ms früher"
                }
            },
        )
        EinstellungsSchalter(
            titel = "Vorspann-Erkennung bei Serien",
            an = vorspannErkennung,
            onChange = onVorspannErkennungChange,
            hinweis = "Findet das Ende des Vorspanns selbst. Kann auf schwachen Geräten den Ton verschieben, darum normalerweise aus.",
        )
        // The whole "Bild" group, with both switches, is composed only when bildfrequenzMoeglich
        // is true. Otherwise the page ends after the intro-detection switch.
        if (bildfrequenzMoeglich) {
            val kontext = LocalContext.current
            // Die Frequenzen werden nur neu abgefragt, wenn sich der Kontext ändert.
            val frequenzen = remember(kontext) { bildfrequenzenText(kontext) }
            EinstellungsGruppe("Bild")
            EinstellungsSchalter(
                titel = "Bildwiederholrate angleichen",
                an = bildfrequenzAngleichen,
                onChange = onBildfrequenzAngleichenChange,
                hinweis = buildString {
                    append(
                        "Schaltet den Bildschirm auf die Bildrate des Videos, z. B. 50 Hz bei Fernsehen und 24 Hz bei Filmen – Schwenks laufen dann ohne Ruckeln. " +
                            "Beim Umschalten kann das Bild kurz schwarz werden.",
                    )
                    // The device-specific sentence is appended only when bildfrequenzenText
                    // returned a value. With null, only the general explanation is shown.
                    if (frequenzen != null) append(" Dieses Gerät: $frequenzen.")
                },
            )
            // The hint says the setting applies from the next playback. This switch only reports
            // the new value; nothing here restarts a running player.
            EinstellungsSchalter(
                titel = "Video direkt an den Fernseher (Test)",
                an = videoTunneling,
                onChange = onVideoTunnelingChange,
                hinweis = "Gibt das Bild am Android-Bildaufbau vorbei an den Bildprozessor, wie beim eingebauten Tuner. Für Fernseher, die nur 60 Hz anbieten. Gilt ab der nächsten Wiedergabe.",
            )
        }
        // Plain, unfocusable text placed after all entries. It is not part of the D-pad order, so
        // it is only seen by scrolling to the end.
        Text(
            "Ton-Versatz gibt es auch im Schnellmenü des Players – dort hört man beim Verstellen sofort, ob es passt.",
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Appearance page. It combines the controls with two live previews: a sample focus row and a
 * sample info bar over a still image. Both previews are drawn from the values passed in, so they
 * update as soon as the caller feeds back a changed value.
 */
@Composable
fun DarstellungScreen(
    focusScalePercent: Int,
    onFocusScalePercentChange: (Int) -> Unit,
    fokusFarbe: Int,
    onFokusFarbeChange: (Int) -> Unit,
    infoleisteFarbe: Int = 0,
    onInfoleisteFarbeChange: (Int) -> Unit = {},
    infoleisteVerlauf: InfoleistenVerlauf = InfoleistenVerlauf.HOCH,
    onInfoleisteVerlaufChange: (InfoleistenVerlauf) -> Unit = {},
) {
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite("Darstellung") {
        // The focus scale is limited to 1..25 % in steps of 1. The same value drives the scale of
        // the preview box below.
        EinstellungsWert(
            titel = "Hervorhebung der Auswahl",
            wert = focusScalePercent,
            bereich = UiSettingsRepository.MIN_ROW_FOCUS_SCALE_PERCENT..UiSettingsRepository.MAX_ROW_FOCUS_SCALE_PERCENT,
            schritt = 1,
            onChange = onFocusScalePercentChange,
            modifier = Modifier.focusRequester(fokus),
            hinweis = "Wie stark die gewählte Zeile nach vorn tritt. Auf manchen Fernsehern braucht es einen höheren Wert.",
        )
        // A stored index outside the list is clamped for display. Example: 9 with six colours
        // shows index 5, and −1 shows index 0.
        EinstellungsAuswahl(
            titel = "Rahmenfarbe der Auswahl",
            optionen = FOKUS_FARBEN.map { it.name },
            gewaehlt = fokusFarbe.coerceIn(0, FOKUS_FARBEN.lastIndex),
            onChange = onFokusFarbeChange,
            hinweis = "Woran man die gewählte Zeile erkennt. Kräftige Farben sieht man auch von der Couch.",
        )

        // Zum Ausprobieren: Hier sieht man sofort, wie Auswahl und Prozente wirken.
        Box(
            Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .height(64.dp)
                .scale(1 + focusScalePercent / 100f)
                .border(3.5.dp, LocalFokusFarbe.current, RoundedCornerShape(10.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF0D1B2E), Color(0xFF1E3A5F))),
                    RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The preview box scales by 1 + focusScalePercent / 100, so 8 % draws it at 1.08×. Its
            // border colour is read from LocalFokusFarbe, not from fokusFarbe, so it shows
            // whatever colour the surrounding composition provides.
            Text("Vorschau", color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }

        // --- Infoleiste, die im Player mit OK erscheint ---------------------------------
        EinstellungsGruppe("Infoleiste im Player")
        // Bekommt ein Eintrag dieser Spalte den Fokus, rückt die ganze Spalte samt Vorschau
        // ins Bild.
        val scrollen = rememberCoroutineScope()
        // The requester is remembered once and marks the whole inner column as the area to reveal.
        // onFocusChanged uses hasFocus, which is also true when a child has focus, so focusing
        // either selector scrolls the preview into view too. bringIntoView is a suspend function,
        // so it runs in the remembered coroutine scope.
        val hinscrollen = remember { BringIntoViewRequester() }
        Column(
            Modifier
                .bringIntoViewRequester(hinscrollen)
                .onFocusChanged { if (it.hasFocus) scrollen.launch { hinscrollen.bringIntoView() } },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The index is clamped against INFOLEISTEN_FARBEN before display, in the same way as
            // the focus colour above.
            EinstellungsAuswahl(
                titel = "Farbe",
                optionen = INFOLEISTEN_FARBEN.map { it.name },
                gewaehlt = infoleisteFarbe.coerceIn(0, INFOLEISTEN_FARBEN.lastIndex),
                onChange = onInfoleisteFarbeChange,
                hinweis = "Die Leiste unten, die mit OK erscheint.",
            )
            // The options are built in enum order, so the selected index equals the ordinal and
            // entries[it] turns a chosen index back into the enum value. Both directions depend on
            // the labels being listed in entries order.
            EinstellungsAuswahl(
                titel = "Verlauf",
                optionen = InfoleistenVerlauf.entries.map { it.titel },
                gewaehlt = infoleisteVerlauf.ordinal,
                onChange = { onInfoleisteVerlaufChange(InfoleistenVerlauf.entries[it]) },
                hinweis = "Wie weich die Leiste ins Bild ausläuft.",
            )
            // For the preview, an out-of-range colour index falls back to the first entry of
            // INFOLEISTEN_FARBEN through getOrNull, so the preview never throws on a stale stored
            // value.
            InfoleistenVorschau(
                InfoleistenStil(
                    farbe = (INFOLEISTEN_FARBEN.getOrNull(infoleisteFarbe)
                        ?: INFOLEISTEN_FARBEN.first()).farbe,
                    verlauf = infoleisteVerlauf,
                ),
            )
        }
    }
}

/**
 * Vorschau der Infoleiste im gewählten Stil über einem Standbild.
 */
@Composable
private fun InfoleistenVorschau(stil: InfoleistenStil) {
    // Clipping the whole box to rounded corners also rounds the image and the bar at the bottom
    // edge.
    Box(
        Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image is purely decorative, so it has no content description. Crop fills the 240 dp
        // box completely at any aspect ratio.
        Image(
            painter = painterResource(R.drawable.bg_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Aligned to the bottom of the box like the real info bar. infoleistenHintergrund comes
        // before padding, so the styled background also covers the 16 dp inner margin.
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .infoleistenHintergrund(stil)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed sample texts; the preview shows no real channel data.
            Text("ZDF", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                "20:15–21:45  Der Film am Abend",
                modifier = Modifier.padding(top = 6.dp),
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Fortschrittsbalken der laufenden Sendung.
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth(0.42f)
                    .height(4.dp)
                    .background(AccentTeal, RoundedCornerShape(2.dp)),
            )
            // Its colour is darker than the time line above, so the preview shows the same text
            // levels as the info bar.
            Text(
                "Danach: 21:45 Nachrichten",
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFF7C8A93),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Page for the shared-viewing room. Name and code are edited as local drafts and only passed to
 * the caller when the matching save button is pressed.
 */
@Composable
fun KinoraumScreen(
    roomName: String,
    onRoomNameChange: (String) -> Unit,
    roomCode: String,
    onRoomCodeChange: (String) -> Unit,
) {
    // The initial focus is on the "Name speichern" button, not on the text field, so the on-screen
    // keyboard does not open when the page appears.
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite("Kinoraum") {
        Text(
            "Name und Code, um zusammen zu schauen. Den Code gibt weiter, wer den Raum eröffnet hat.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The draft is keyed on roomName. When the caller supplies a new saved name, for example
        // after saving, the draft resets to it. Typing changes only the draft.
        var roomNameField by remember(roomName) { mutableStateOf(roomName) }
        OutlinedTextField(
            value = roomNameField,
            onValueChange = { roomNameField = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        // Enabled only when the draft is non-blank and differs from the saved value. Example: "  "
        // or an unchanged name leaves the button disabled.
        TvKnopf(
            onClick = { onRoomNameChange(roomNameField) },
            modifier = Modifier.focusRequester(fokus),
            enabled = roomNameField.isNotBlank() && roomNameField != roomName,
        ) {
            Text("Name speichern")
        }
        // Keyed on roomCode, so a new code from the caller replaces the draft in the same way as
        // the name above.
        var roomCodeField by remember(roomCode) { mutableStateOf(roomCode) }
        OutlinedTextField(
            value = roomCodeField,
            onValueChange = { roomCodeField = it },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            label = { Text("Code") },
            singleLine = true,
        )
        // Follows the same enable rule as the name button, applied to the code draft.
        TvKnopf(
            onClick = { onRoomCodeChange(roomCodeField) },
            enabled = roomCodeField.isNotBlank() && roomCodeField != roomCode,
        ) {
            Text("Code speichern")
        }
    }
}

/**
 * Diagnostics page made only of links. Each one calls its own callback, and the first receives the
 * initial focus.
 */
@Composable
fun DiagnoseScreen(
    onOpenZapTime: () -> Unit,
    onOpenFreezeLog: () -> Unit,
    onOpenPlaybackErrors: () -> Unit,
    onOpenSpeicher: () -> Unit,
    onOpenCrashLog: () -> Unit,
    onOpenKeyDiagnostics: () -> Unit,
) {
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite("Diagnose") {
        // This first link carries the focus requester, so D-pad navigation starts at the top of
        // the list.
        EinstellungsLink(
            titel = "Umschaltzeit",
            onClick = onOpenZapTime,
            modifier = Modifier.focusRequester(fokus),
            hinweis = "Wie lange es vom Umschalten bis zum ersten Bild dauert",
        )
        EinstellungsLink(
            titel = "Bild-Aussetzer",
            onClick = onOpenFreezeLog,
            hinweis = "Stehengebliebene Bilder, überlebt den Neustart",
        )
        EinstellungsLink(
            titel = "Wiedergabe-Fehler",
            onClick = onOpenPlaybackErrors,
            hinweis = "Warum ein Sender oder Film nicht angelaufen ist",
        )
        EinstellungsLink(
            titel = "Speicher",
            onClick = onOpenSpeicher,
            hinweis = "Wird die App träge, steht hier warum",
        )
        EinstellungsLink(
            titel = "Abstürze",
            onClick = onOpenCrashLog,
            hinweis = "War die App plötzlich weg, steht hier warum",
        )
        EinstellungsLink(
            titel = "Tasten-Diagnose",
            onClick = onOpenKeyDiagnostics,
            hinweis = "Unbekannte Fernbedienungstasten herausfinden",
        )
    }
}

/**
 * Die installierten Videoplayer-Apps zur Auswahl – beim ersten Zeichnen und bei jeder
 * Rückkehr (ON_RESUME) neu erfragt.
 */
@Composable
private fun rememberVideoApps(): List<ExternerPlayer.App> {
    val kontext = LocalContext.current
    val eigenerEigentuemer = LocalLifecycleOwner.current
    // A snapshot state list, remembered for the life of this call site. Changing it in place
    // recomposes everything that reads it, and the same instance is always returned.
    val apps = remember { mutableStateListOf<ExternerPlayer.App>() }

    // Keyed on the lifecycle owner. If the owner changes, the old observer is removed in onDispose
    // and a new one is registered. The call below fills the list immediately, without waiting for
    // the first ON_RESUME.
    DisposableEffect(eigenerEigentuemer) {
        aktualisiereApps(kontext, apps)
        val beobachter = LifecycleEventObserver { _, ereignis ->
            if (ereignis == Lifecycle.Event.ON_RESUME) {
                aktualisiereApps(kontext, apps)
            }
        }
        eigenerEigentuemer.lifecycle.addObserver(beobachter)
        // Removing the observer on dispose stops it from updating the list after this page has
        // left the composition.
        onDispose { eigenerEigentuemer.lifecycle.removeObserver(beobachter) }
    }
    return apps
}

/**
 * Replaces the list contents only when the newly queried apps differ from the current ones.
 * toList() takes a plain copy of the state list, and != compares the two lists element by element.
 * An unchanged query therefore triggers no clear/addAll and no recomposition.
 */
private fun aktualisiereApps(kontext: Context, apps: MutableList<ExternerPlayer.App>) {
    val neu = ExternerPlayer.verfuegbare(kontext)
    if (neu != apps.toList()) {
        apps.clear()
        apps.addAll(neu)
    }
}

/**
 * Erklärt in klaren Schritten, wann ein externer Player hilft – für die, die alte AVI-
 * oder DivX-Dateien haben, die der eingebaute Player nicht abspielt.
 */
@Composable
fun AnleitungExternerPlayerScreen() {
    // Static guide made of focusable text sections. The first section takes the initial focus so
    // D-pad navigation starts at the top of the page.
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite("Externer Player") {
        AnleitungAbschnitt(
            titel = "Wofür?",
            text = "Manche Filme spielt der eingebaute Player nicht richtig ab – meist alte AVI- " +
                "oder DivX-Dateien: Der Ton läuft, das Bild bleibt schwarz, oder der Film startet " +
                "gar nicht. Ein externer Player wie VLC kommt mit solchen Dateien fast immer zurecht.",
            modifier = Modifier.focusRequester(fokus),
        )
        AnleitungAbschnitt(
            titel = "1. VLC installieren",
            text = "Fire TV: Suche → „VLC“ → Herunterladen.\n" +
                "Google TV, TCL, Formuler, Handy: Play Store → „VLC for Android“ → Installieren.\n" +
                "VLC ist kostenlos und ohne Werbung.",
        )
        AnleitungAbschnitt(
            titel = "2. Einmal ausprobieren",
            text = "Bleibt ein Film schwarz oder startet nicht: Menü-Taste drücken → „Externer " +
                "Player“. Der Film läuft dann in VLC weiter. Mit Zurück kommst du wieder in unsere App.",
        )
        AnleitungAbschnitt(
            titel = "3. Oder immer extern abspielen",
            text = "Menü → Wiedergabe → „Abspielen mit“ auf VLC stellen. Dann starten alle Filme " +
                "und Serien direkt in VLC. Live-TV bleibt im eingebauten Player.",
        )
        AnleitungAbschnitt(
            titel = "Was dabei fehlt",
            text = "Im externen Player gibt es den Vorspann-Knopf, den Ton-Versatz und das " +
                "automatische Weiterspielen der nächsten Folge nicht. Wo du aufgehört hast, " +
                "merkt sich die App trotzdem, wenn der Player es zurückmeldet (VLC und MX Player tun das).",
        )
    }
}

/**
 * On a TV the page can only be scrolled by moving D-pad focus. Wrapping each section in a
 * FocusableRow lets focus move through a long guide and scroll it, even though selecting a section
 * does nothing.
 */
@Composable
private fun AnleitungAbschnitt(titel: String, text: String, modifier: Modifier = Modifier) {
    // Fokussierbare Zeile ohne Aktion beim Klicken.
    FocusableRow(onClick = {}, modifier = modifier) {
        Column {
            // The section title is drawn in AccentGold to stand out from the body text below it.
            Text(titel, color = AccentGold, style = MaterialTheme.typography.titleMedium)
            Text(
                text,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
