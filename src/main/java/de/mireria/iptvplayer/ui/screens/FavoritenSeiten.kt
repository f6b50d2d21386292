/*
 * The favourites and order pages of the menu, in their plainest form: the overview of the
 * favourite lists (the favourites, films & series, and further lists that can be shown, edited and
 * renamed), a page that switches entries in or out of one list, the rename page, and an order page
 * on which OK moves an entry one place up and the right key does the page's second thing (open a
 * group's channel order, or pin a channel). The pages show what they are given and report every
 * change; weitereFavoritenlisten reads the further lists with their names, switches and sizes.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.FavoriteListInfo
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.components.EinstellungsGruppe
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.components.EinstellungsSchalter
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** So viele weitere Favoritenlisten gibt es neben den Favoriten. */
const val WEITERE_FAVORITENLISTEN = 3

/** Ablage der Favoriten und der Favoriten unter Filmen und Serien (Serien als "serie_<id>"). */
const val FAVORITEN = "favorites"
const val MEDIEN_FAVORITEN = "media_favorites"

/** Die weiteren Listen einer Line: Name, Ablage und Größe, dazu ob sie angezeigt werden. */
fun weitereFavoritenlisten(
    einstellungen: UiSettingsRepository,
    viewModel: AppViewModel,
    lineId: String,
): Flow<List<Pair<FavoriteListInfo, Boolean>>> =
    combine(
        (0 until WEITERE_FAVORITENLISTEN).map { i ->
            val ablage = "favorites_list_$i"
            combine(
                einstellungen.extraFavoritesListName(i),
                einstellungen.extraFavoritesListEnabled(i),
                viewModel.favoritenListe(lineId, ablage),
            ) { name, an, schluessel -> FavoriteListInfo(i, ablage, name, schluessel.size) to an }
        },
    ) { it.toList() }

/** Übersicht: die Favoriten, Filme & Serien und die weiteren Listen. */
@Composable
fun FavoritenListenScreen(
    favoriten: FavoriteListInfo,
    medien: FavoriteListInfo,
    weitere: List<Pair<FavoriteListInfo, Boolean>>,
    onBearbeiten: (FavoriteListInfo) -> Unit,
    onUmbenennen: (FavoriteListInfo) -> Unit,
    onAnzeigenChange: (FavoriteListInfo, Boolean) -> Unit,
) {
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite("Favoritenlisten") {
        EinstellungsLink(
            titel = favoriten.name,
            onClick = { onBearbeiten(favoriten) },
            modifier = Modifier.focusRequester(fokus),
            hinweis = "${favoriten.count} Sender",
        )
        EinstellungsLink(titel = medien.name, onClick = { onBearbeiten(medien) }, hinweis = "${medien.count} Einträge")
        weitere.forEach { (liste, angezeigt) ->
            EinstellungsGruppe(liste.name)
            EinstellungsSchalter(
                titel = "Anzeigen",
                an = angezeigt,
                onChange = { onAnzeigenChange(liste, it) },
                hinweis = "In Live TV und im Schnellmenü des Players",
            )
            EinstellungsLink(titel = "Sender wählen", onClick = { onBearbeiten(liste) }, hinweis = "${liste.count} Sender")
            EinstellungsLink(titel = "Umbenennen", onClick = { onUmbenennen(liste) })
        }
    }
}

/** Eine Liste bearbeiten: jede Zeile ([eintraege]: Schlüssel und Name) schaltet, ob sie dazugehört. */
@Composable
fun FavoritenAuswahlScreen(
    titel: String,
    eintraege: List<Pair<String, String>>,
    gewaehlt: List<String>,
    onUmschalten: (String) -> Unit,
) {
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite(titel) {
        if (eintraege.isEmpty()) {
            Text("Noch nichts geladen – zuerst eine Line verbinden.", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        eintraege.forEachIndexed { i, (schluessel, name) ->
            EinstellungsSchalter(
                titel = name,
                an = schluessel in gewaehlt,
                onChange = { onUmschalten(schluessel) },
                modifier = if (i == 0) Modifier.focusRequester(fokus) else Modifier,
            )
        }
    }
}

/** Eine weitere Liste umbenennen. */
@Composable
fun ListenNameScreen(name: String, onSpeichern: (String) -> Unit) {
    val fokus = rememberAnfangsFokus()
    var entwurf by remember(name) { mutableStateOf(name) }
    EinstellungsSeite("Liste umbenennen") {
        OutlinedTextField(
            value = entwurf,
            onValueChange = { entwurf = it },
            modifier = Modifier.fillMaxWidth().focusRequester(fokus),
            label = { Text("Name") },
            singleLine = true,
        )
        TvKnopf(onClick = { onSpeichern(entwurf) }, enabled = entwurf.isNotBlank() && entwurf != name) {
            Text("Speichern")
        }
    }
}

/**
 * Eine Reihenfolge: OK rückt den Eintrag eine Stelle nach oben, → tut das Zweite der Seite
 * ([hinweis] sagt, was). Einträge in [markiert] tragen den Zusatz "angeheftet".
 */
@Composable
fun ReihenfolgeScreen(
    titel: String,
    hinweis: String,
    eintraege: List<Pair<String, String>>,
    onHoch: (String) -> Unit,
    onRechts: (String) -> Unit,
    markiert: List<String> = emptyList(),
) {
    val fokus = rememberAnfangsFokus()
    EinstellungsSeite(titel) {
        Text(hinweis, color = TextSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp))
        eintraege.forEachIndexed { i, (schluessel, name) ->
            // Der Schlüssel hält die Zeile beim Verschieben fest, so wandert der Fokus mit.
            key(schluessel) {
                FocusableRow(
                    onClick = { onHoch(schluessel) },
                    modifier = (if (i == 0) Modifier.focusRequester(fokus) else Modifier).onKeyEvent { ev ->
                        if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionRight) {
                            onRechts(schluessel)
                            true
                        } else {
                            false
                        }
                    },
                ) {
                    Text(
                        if (schluessel in markiert) "$name · angeheftet" else name,
                        color = if (schluessel in markiert) AccentGold else Color.Unspecified,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/** [liste] mit [schluessel] dazu, oder ohne ihn, wenn er schon drin ist. */
fun umgeschaltet(liste: List<String>, schluessel: String): List<String> =
    if (schluessel in liste) liste - schluessel else liste + schluessel

/** Rückt [schluessel] in [liste] eine Stelle nach oben; am Anfang bleibt alles, wie es ist. */
fun eineStelleHoch(liste: List<String>, schluessel: String): List<String> {
    val i = liste.indexOf(schluessel)
    if (i <= 0) return liste
    return liste.toMutableList().apply { add(i - 1, removeAt(i)) }
}
