/*
 * Builds the main settings menu as a grouped list of link rows, each of which records its own key
 * before calling the screen's navigation callback. The saved key names the last opened entry, the
 * visible-key list filters which rows render, and exactly one visible row receives the shared
 * initial-focus requester. Eintrag does the filtering, the focus attachment and the key recording
 * for every row, so all rows obey the same rules.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import de.mireria.iptvplayer.ui.components.EinstellungsGruppe
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/**
 * Hauptmenü: alle Einstellungen, in Gruppen geordnet (Inhalte,
 * Wiedergabe & Darstellung, Konto & Schutz, Gemeinsam schauen, Hilfe & Info).
 */
@Composable
fun MenuScreen(
    onOpenLines: () -> Unit,
    onOpenWiedergabe: () -> Unit,
    onOpenDarstellung: () -> Unit,
    onOpenVersion: () -> Unit,
    onOpenFavoritesLists: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenCategoryOrder: () -> Unit = {},
    onOpenParentalLock: () -> Unit = {},
    onOpenKinoraum: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenDiagnose: () -> Unit = {},
    onOpenAnleitungExtern: () -> Unit = {},
    parentalLockActive: Boolean = false,
) {
    // Beim Wiederöffnen des Menüs landet der Fokus auf dem zuletzt
    // geöffneten Untermenü; der Schlüssel übersteht dank rememberSaveable
    // auch eine Neuerstellung der Activity. Unbekannte Schlüssel fallen
    // auf den ersten sichtbaren Eintrag zurück.
    val zuletzt = rememberSaveable { mutableStateOf("favoriten") }
    // This requester goes to every row, but Eintrag attaches it only to the row whose key equals
    // fokusEintrag, so at most one node carries it.
    val anfangsFokus = rememberAnfangsFokus()
    // Nur Einträge in dieser Liste werden angezeigt.
    val sichtbar = buildList {
        add("favoriten")
        add("gruppen")
        add("aufnahmen")
        add("wiedergabe")
        add("darstellung")
        add("zugang")
        add("kindersicherung")
        add("kinoraum")
        add("version")
        add("anleitung_extern")
        add("melden")
        add("diagnose")
    }
    // If zuletzt holds "kinoraum", that row gets focus; if it holds a key missing from sichtbar,
    // "favoriten", the first element, gets it instead. The list is never empty, so first() cannot
    // throw.
    val fokusEintrag = if (zuletzt.value in sichtbar) zuletzt.value else sichtbar.first()

    // Call order here is the on-screen order: each group header comes before the rows that belong
    // to it.
    EinstellungsSeite(titel = "Menü & Einstellungen") {
        EinstellungsGruppe("Inhalte")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "favoriten", "Favoritenlisten", onOpenFavoritesLists)
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "gruppen", "Gruppen sortieren", onOpenCategoryOrder)
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "aufnahmen", "Aufnahmen", onOpenRecordings)

        EinstellungsGruppe("Wiedergabe & Darstellung")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "wiedergabe", "Wiedergabe", onOpenWiedergabe, hinweis = "Umschalten, Ton, Vorspann")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "darstellung", "Darstellung", onOpenDarstellung, hinweis = "Hervorhebung der Auswahl")

        EinstellungsGruppe("Konto & Schutz")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "zugang", "Zugangsdaten", onOpenLines)
        // The value text "An" appears only while the parental lock is active; otherwise null is
        // passed.
        Eintrag(
            sichtbar, fokusEintrag, anfangsFokus, zuletzt, "kindersicherung", "Kindersicherung",
            onOpenParentalLock, wert = if (parentalLockActive) "An" else null,
        )

        EinstellungsGruppe("Gemeinsam schauen")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "kinoraum", "Kinoraum", onOpenKinoraum, hinweis = "Name und Raumcode")

        EinstellungsGruppe("Hilfe & Info")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "version", "Version & Update", onOpenVersion)
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "anleitung_extern", "Anleitung: Externer Player", onOpenAnleitungExtern, hinweis = "Wenn ein Film schwarz bleibt oder nicht startet")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "melden", "Problem melden", onOpenFeedback, hinweis = "Schickt Jonas einen Bericht mit Gerätedaten")
        Eintrag(sichtbar, fokusEintrag, anfangsFokus, zuletzt, "diagnose", "Diagnose", onOpenDiagnose, hinweis = "Umschaltzeit, Aussetzer, Fehler, Abstürze")
    }
}

/**
 * Renders one menu row, or nothing at all when its key is not in sichtbar.
 */
@Composable
private fun Eintrag(
    sichtbar: List<String>,
    fokusEintrag: String,
    anfangsFokus: FocusRequester,
    zuletzt: MutableState<String>,
    key: String,
    titel: String,
    onClick: () -> Unit,
    hinweis: String? = null,
    wert: String? = null,
) {
    // Returning early means a hidden row neither renders, takes the focus requester nor records
    // its key.
    if (key !in sichtbar) return
    // The click stores the key before calling onClick, so the saved key already names this row
    // when navigation leaves the menu and later comes back.
    EinstellungsLink(
        titel = titel,
        onClick = { zuletzt.value = key; onClick() },
        modifier = if (key == fokusEintrag) Modifier.focusRequester(anfangsFokus) else Modifier,
        hinweis = hinweis,
        wert = wert,
    )
}
