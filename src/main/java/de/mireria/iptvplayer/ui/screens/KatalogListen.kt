/*
 * The catalogue lists: channels or films of a category (logo, number, name, and for live channels
 * the programme running now), the series of a category, and a series' detail with its episodes.
 * Each list shows a spinner while loading and the provider's error instead of the rows; the first
 * row takes the focus once there are rows. A click hands the row's index back.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.Picon
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/** Sender oder Filme; [epg] nach Channel.tvgId, daraus die laufende Sendung. */
@Composable
fun KanalListeScreen(
    titel: String,
    laedt: Boolean,
    fehler: String?,
    kanaele: List<Channel>,
    epg: Map<String, List<EpgProgram>>,
    onKanal: (Int) -> Unit,
) {
    // The clock is read once per composition, so every row is compared against the same instant,
    // and the running programme only moves on when the list recomposes.
    val jetzt = System.currentTimeMillis()
    ListenSeite(titel, laedt, fehler, kanaele, onKanal) { kanal ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Picon(kanal.logoUrl, size = 40.dp)
            Column(Modifier.padding(start = 14.dp)) {
                // listOfNotNull drops a missing channel number, so such a row shows just the name;
                // otherwise number and name are joined by two spaces, for example "12  Das Erste".
                Text(
                    listOfNotNull(kanal.channelNumber?.toString(), kanal.name).joinToString("  "),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The interval is half-open: a programme from 10:00 to 11:00 matches at 10:59 but
                // not at 11:00, when the next programme that starts at 11:00 is picked; the first
                // match in list order wins.
                epg[kanal.tvgId]?.firstOrNull { jetzt in it.start until it.stop }?.let {
                    Text("${formatEpgTime(it.start)} ${it.title}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
fun SerienListeScreen(titel: String, laedt: Boolean, fehler: String?, serien: List<SeriesItem>, onSerie: (Int) -> Unit) {
    // Each row shows the cover and name; the index handed to onSerie is the row's position in
    // serien.
    ListenSeite(titel, laedt, fehler, serien, onSerie) { serie ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Picon(serie.coverUrl, size = 40.dp)
            Text(serie.name, Modifier.padding(start = 14.dp), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Serie mit Inhalt und Folgen; [detail] null nach dem Laden heißt: der Anbieter kennt sie nicht. */
@Composable
fun SerienDetailScreen(name: String, laedt: Boolean, detail: VodDetail?, onFolge: (Int) -> Unit) {
    // A null detail counts as an error only once loading has finished; while loading it is
    // expected and the spinner shows instead.
    val fehler = if (!laedt && detail == null) "Zu dieser Serie liefert der Anbieter keine Angaben." else null
    // Until the detail arrives the title falls back to the given name and the episode list is
    // empty; the header shows genre and plot only where the detail has them.
    ListenSeite(detail?.name ?: name, laedt, fehler, detail?.episoden.orEmpty(), onFolge, kopf = {
        detail?.genre?.let { Text(it, color = TextSecondary) }
        detail?.plot?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }) { folge ->
        Text(folge.name, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun <T> ListenSeite(
    titel: String,
    laedt: Boolean,
    fehler: String?,
    eintraege: List<T>,
    onClick: (Int) -> Unit,
    kopf: @Composable () -> Unit = {},
    zeile: @Composable (T) -> Unit,
) {
    // Remembered so the same requester stays attached to the first row across recompositions.
    val anfangsFokus = remember { FocusRequester() }
    // Keyed on emptiness rather than on the list, so the effect reruns only when rows appear or
    // vanish; a reload that keeps rows does not pull the focus back to row 0, and the first run
    // with an empty list requests nothing.
    LaunchedEffect(eintraege.isNotEmpty()) {
        if (eintraege.isNotEmpty()) requestFocusWhenReady(anfangsFokus)
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Text(titel, style = MaterialTheme.typography.headlineSmall)
        kopf()
        // The order decides what wins: loading hides an error, and an error hides both the rows
        // and the empty notice.
        when {
            laedt -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            fehler != null -> Text(fehler, Modifier.padding(top = 16.dp))
            eintraege.isEmpty() -> Text("Keine Einträge.", Modifier.padding(top = 16.dp), color = TextSecondary)
            else -> LazyColumn(
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The index passed to onClick is the position in eintraege, so callers must
                // resolve it against the same list they passed in.
                itemsIndexed(eintraege) { index, eintrag ->
                    FocusableRow(
                        { onClick(index) },
                        if (index == 0) Modifier.focusRequester(anfangsFokus) else Modifier,
                    ) {
                        zeile(eintrag)
                    }
                }
            }
        }
    }
}
