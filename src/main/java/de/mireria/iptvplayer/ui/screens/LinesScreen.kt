/*
 * The line pages: the list of stored lines (choosing one connects to it; while connecting the
 * splash background shows, a refused login shows as a notice) and the form that adds a line.
 * The form refuses a blank field and saves only once the provider has accepted the login.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentOrange
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus

/** Zugangsdaten: gespeicherte Lines zur Wahl und "Line hinzufügen". */
@Composable
fun LinesScreen(
    lines: List<Line>,
    connectState: LineConnectUiState,
    onLineSelected: (Line) -> Unit,
    onAddLine: () -> Unit,
) {
    // While a line is connecting, the whole page is replaced by the splash background, and the
    // early return leaves no list and no focus target on screen.
    if (connectState is LineConnectUiState.Connecting) {
        Box(Modifier.fillMaxSize()) {
            ConnectingBackgroundScreen()
            Text(
                "Verbinde mit ${connectState.line.name} …",
                modifier = Modifier.align(Alignment.BottomCenter).padding(48.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        return
    }
    // The initial focus goes to the first line or, with no lines stored, to the add row, so
    // exactly one element receives it.
    val anfangsFokus = rememberAnfangsFokus()
    EinstellungsSeite("Zugangsdaten") {
        // A refused login or error from the last attempt shows above the list; other states show
        // nothing.
        VerbindungsHinweis(connectState)
        lines.forEachIndexed { index, line ->
            FocusableRow(
                { onLineSelected(line) },
                if (index == 0) Modifier.focusRequester(anfangsFokus) else Modifier,
            ) {
                Column {
                    Text(line.name, style = MaterialTheme.typography.titleMedium)
                    Text(line.host, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                }
            }
        }
        // With an empty list this row is the only focusable element, so it takes the initial
        // focus.
        FocusableRow(onAddLine, if (lines.isEmpty()) Modifier.focusRequester(anfangsFokus) else Modifier) {
            Text("Line hinzufügen", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Neue Line: Name, Server, Benutzer und Passwort; gespeichert wird nach angenommener Anmeldung. */
@Composable
fun LineEingabeScreen(
    loginTest: LineConnectUiState,
    onSave: (name: String, host: String, username: String, password: String) -> Unit,
) {
    // rememberSaveable keeps the typed values across configuration changes and activity
    // recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Recomputed on every press, so the notice stays until the next press, even after the fields
    // are filled.
    var leeresFeld by rememberSaveable { mutableStateOf(false) }
    val anfangsFokus = rememberAnfangsFokus()
    EinstellungsSeite("Line hinzufügen") {
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth().focusRequester(anfangsFokus),
            label = { Text("Name") }, singleLine = true,
        )
        OutlinedTextField(
            host, { host = it }, Modifier.fillMaxWidth(),
            label = { Text("Server (z. B. http://anbieter.de:8080)") }, singleLine = true,
        )
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Benutzer") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Passwort") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        // The blank-field notice replaces the login notice rather than showing beside it.
        if (leeresFeld) {
            Text("Bitte alle Felder ausfüllen.", color = AccentOrange)
        } else {
            VerbindungsHinweis(loginTest)
        }
        TvKnopf(
            onClick = {
                leeresFeld = listOf(name, host, username, password).any { it.isBlank() }
                if (!leeresFeld) onSave(name, host, username, password)
            },
            enabled = loginTest !is LineConnectUiState.Connecting,
        ) {
            Text("Speichern")
        }
    }
}

/** Was bei der Anmeldung herauskam, sofern es etwas zu sagen gibt. */
@Composable
private fun VerbindungsHinweis(stand: LineConnectUiState) {
    // For any state other than the three listed, the early return leaves the composable without
    // drawing anything.
    val text = when (stand) {
        is LineConnectUiState.Connecting -> "Prüfe den Zugang …"
        is LineConnectUiState.Denied -> "Zugang zu „${stand.line.name}“ verweigert: Benutzer oder Passwort falsch."
        is LineConnectUiState.Error -> stand.message
        else -> return
    }
    // "Checking" shows in grey; refusals and errors show in orange.
    Text(text, color = if (stand is LineConnectUiState.Connecting) TextSecondary else AccentOrange)
}
