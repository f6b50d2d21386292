/*
 * Launches a chosen external player app once, at a start position, and shows a placeholder screen
 * while that app runs. The LaunchedEffect picks the start position and fires the launcher. The
 * launcher's callback later reads the player's result, stores the reported position and length
 * through saveResume, and may call onWatched. The saveable flag is shared by both paths, and the
 * Back button calls onFertig as well, so onFertig can come from either the button or the result.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import de.mireria.iptvplayer.util.ExternerPlayer

/**
 * Startet einen ausgewählten externen Player einmalig mit der gespeicherten Startposition (pro URL).
 * Bei Rückkehr wird die gemeldete Position gespeichert; nah am Ende wird der Inhalt als gesehen markiert.
 */
@Composable
fun ExternerStartScreen(
    paket: String,
    appName: String,
    url: String,
    titel: String,
    contentKey: String?,
    startPositionMs: Long?,
    loadResume: suspend (String) -> ResumePoint?,
    saveResume: (url: String, positionMs: Long, laengeMs: Long) -> Unit,
    onWatched: (contentKey: String) -> Unit,
    onGestartet: () -> Unit,
    onNichtDa: () -> Unit,
    onFertig: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps this flag across recreation, so after a rotation or restore the
    // effect sees true and does not launch the player again.
    var gestartet by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { ergebnis ->
        // Position/Länge nur auswerten, wenn der Player RESULT_OK meldet.
        val stand = if (ergebnis.resultCode == android.app.Activity.RESULT_OK) {
            // If parsing the returned Intent throws, the error becomes null, so nothing is saved
            // but the screen still finishes.
            runCatching { ExternerPlayer.stelleAusErgebnis(ergebnis.data) }.getOrNull()
        } else null
        if (stand != null) {
            val (pos, laenge) = stand
            // Saving happens for any valid result. With a length of 100000 ms, a position of 97000
            // ms reaches the threshold. The laenge > 0 check stops a zero length from counting
            // every position as watched.
            saveResume(url, pos, laenge)
            // Nah am Ende (97 %) → als gesehen markieren.
            if (contentKey != null && laenge > 0 && pos >= laenge * 0.97) onWatched(contentKey)
        }
        // This runs for every result, including cancel and non-OK codes, so returning from the
        // player always leaves this screen.
        onFertig()
    }
    LaunchedEffect(Unit) {
        if (gestartet) return@LaunchedEffect
        // An explicit start position wins over the stored resume point, and 0 is used when neither
        // exists.
        val ab = startPositionMs ?: loadResume(url)?.positionMs ?: 0L
        // The flag is set before launching, so a failed launch is not retried either.
        gestartet = true
        onGestartet()
        // If launching throws, for example because no activity resolves for the package, onNichtDa
        // is called instead.
        runCatching { launcher.launch(ExternerPlayer.intent(paket, url, titel, ab)) }
            .onFailure { onNichtDa() }
    }
    val anfangsFokus = rememberAnfangsFokus()
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("„$titel“ läuft in $appName", style = MaterialTheme.typography.titleMedium)
            Text("Mit Zurück kommst du wieder hierher.", color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium)
            // The initial focus requester places D-pad focus on this button.
            TvKnopf(onClick = onFertig, modifier = Modifier.focusRequester(anfangsFokus)) {
                Text("Zurück")
            }
        }
    }
}
