/*
 * Shows a list of channels, each row with a logo and a name, and passes the clicked channel to
 * onOeffnen. The identifier of the last clicked channel is kept in saveable state, so it survives
 * configuration changes and recreation. On each composition, that identifier decides which row
 * gets the initial-focus requester, so focus can land on the channel the user last opened. If the
 * saved identifier is not in the current list, the first channel is used instead; an empty list
 * leaves no row with the requester.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.Picon
import de.mireria.iptvplayer.ui.theme.TextSecondary as textSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.util.EinsUndEinsTv

/**
 * 1&1 TV: Sender-Auswahl mit Bild und Name. Ein Klick öffnet den Sender **direkt** in der
 * 1&1-TV-App; zurück geht es per Home-Taste.
 */
@Composable
fun EinsUndEinsScreen(
    sender: List<EinsUndEinsTv.Sender>,
    logos: Map<String, String>,
    onOeffnen: (EinsUndEinsTv.Sender) -> Unit,
) {
    // Merkt sich den zuletzt geöffneten Sender, damit der Fokus beim Zurückkehren wieder dort landet.
    val zuletzt = rememberSaveable { mutableStateOf(sender.firstOrNull()?.kennung ?: "") }
    // Only the single row that matches fokusKennung attaches this requester.
    val anfangsFokus = rememberAnfangsFokus()
    // Der Fokus-Anker: der zuletzt geöffnete Sender — oder der erste, solange kein Wert zu einer
    // aktuell angebotenen Sender-Kennung passt.
    val fokusKennung = zuletzt.value.takeIf { id -> sender.any { it.kennung == id } }
        ?: sender.firstOrNull()?.kennung

    EinstellungsSeite("1&1 TV") {
        Text(
            "Öffnet den Sender in der 1&1-TV-App. Zurück zu uns geht es mit der Home-Taste.",
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        for (s in sender) {
            FocusableRow(
                {
                    // The choice is saved before the callback runs, so it is already stored when
                    // another app takes over.
                    zuletzt.value = s.kennung
                    onOeffnen(s)
                },
                if (s.kennung == fokusKennung) {
                    Modifier.focusRequester(anfangsFokus)
                } else Modifier,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Logos are looked up by the channel identifier, and a channel with no entry
                    // passes null to Picon.
                    Picon(logos[s.kennung], size = 40.dp)
                    Text(
                        s.name,
                        modifier = Modifier.padding(start = 14.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}
