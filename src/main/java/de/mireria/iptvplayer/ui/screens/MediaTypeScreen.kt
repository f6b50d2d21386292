/*
 * The root page after connecting: Live TV, Filme and Serien of the chosen line, and the menu. The
 * line's account state from the provider (status, expiry, connections in use) stands above them.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import de.mireria.iptvplayer.data.net.XtreamApi
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MediaTypeScreen(
    lineName: String,
    konto: XtreamApi.Konto?,
    onLive: () -> Unit,
    onFilme: () -> Unit,
    onSerien: () -> Unit,
    onMenu: () -> Unit,
) {
    // Only the Live TV row below gets this requester, so it is the one row on the page that can be
    // focused through it.
    val anfangsFokus = rememberAnfangsFokus()
    EinstellungsSeite(lineName) {
        // The account line is drawn only when the provider's account data is known; with a null
        // konto the page starts directly with Live TV.
        if (konto != null) {
            // ablauf is read as seconds since the epoch and multiplied by 1000 because Date takes
            // milliseconds. A null ablauf gives an empty suffix, so the line reads only "status ·
            // n von m Verbindungen".
            val bis = konto.ablauf?.let { " · gültig bis " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(it * 1000)) } ?: ""
            Text(
                "${konto.status}$bis · ${konto.verbindungen} von ${konto.maxVerbindungen} Verbindungen",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FocusableRow(onLive, Modifier.focusRequester(anfangsFokus)) {
            Text("Live TV", style = MaterialTheme.typography.titleLarge)
        }
        FocusableRow(onFilme) { Text("Filme", style = MaterialTheme.typography.titleLarge) }
        FocusableRow(onSerien) { Text("Serien", style = MaterialTheme.typography.titleLarge) }
        // Menü is set one type size smaller than the three media types above it.
        FocusableRow(onMenu) { Text("Menü", style = MaterialTheme.typography.titleMedium) }
    }
}
