/*
 * Turns a pending jump key into a live player session once channels and favourites have loaded. It
 * builds the channel sequence to zap through, writes the player states and navigates to the
 * "player" route. Until the data is ready it returns without changing state, so it can be called
 * repeatedly. The jump key and zap list are cleared only once the outcome is decided.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState

import kotlinx.coroutines.flow.first

/**
 * Startet den Player fuer den Sprung-Kanal [sprungKanal], sobald die Kanalliste geladen
 * ist. Die Kanalfolge fuer das Zappen stammt aus der gemerkten [sprungZappListe], sonst aus
 * den Favoriten, sonst aus der Gruppe des Startkanals (mit gespeicherter Reihenfolge und
 * angehefteten Kanaelen). Ist der Kanal nicht auffindbar, wird der Sprung abgebrochen.
 */
internal suspend fun launchSprungChannel(
    navController: NavHostController,
    sprungKanal: MutableState<String?>,
    sprungKanaele: State<ChannelsUiState>,
    sprungLaeuft: MutableState<Boolean>,
    sprungFavoriten: State<List<String>?>,
    sprungZappListe: MutableState<List<String>?>,
    currentLine: MutableState<Line?>,
    viewModel: AppViewModel,
    playerChannels: MutableState<List<Channel>>,
    playerSeriesId: MutableState<String?>,
    playerContentKeys: MutableState<List<String>>,
    playerStartIndex: MutableState<Int>,
    playerIsLive: MutableState<Boolean>,
    playerCatchUpProgram: MutableState<EpgProgram?>,
    launcherEinstieg: MutableState<String?>,
) {
    val startKey = sprungKanal.value ?: return
    val kanaele = sprungKanaele.value as? ChannelsUiState.Loaded
    // Only an Error state cancels the jump. Any other non-Loaded state returns with the key still
    // set, so a later call can finish it.
    if (kanaele == null) {
        // Laden fehlgeschlagen: Sprung abbrechen.
        if (sprungKanaele.value is ChannelsUiState.Error) {
            sprungKanal.value = null
            sprungLaeuft.value = false
        }
        return
    }
    // If favourites are still null, the function also returns and leaves the jump pending.
    val favoriten = sprungFavoriten.value ?: return
    val sprung = kanaele.channels.firstOrNull { it.favoriteKey == startKey }
    val zappSnapshot = sprungZappListe.value
    val geordnet = when {
        sprung == null -> emptyList()
        // The zap list is used only if it contains the start key. Keys missing from the loaded
        // channels are dropped, so [a, b, c] with b missing yields [a, c] and c gets index 1.
        zappSnapshot != null && zappSnapshot.contains(startKey) ->
            // Die gemerkte Zapp-Liste hat Vorrang vor den Favoriten.
            zappSnapshot.mapNotNull { key -> kanaele.channels.associateBy { it.favoriteKey }[key] }
        favoriten.contains(startKey) -> favoriten.mapNotNull { key -> kanaele.channels.firstOrNull { it.favoriteKey == key } }
        else -> {
            val gruppe = sprung.groupTitle
            val lineId = currentLine.value?.id
            // Gespeicherte Reihenfolge und angeheftete Kanaele der Gruppe (nur mit aktiver Line).
            val reihenfolge = lineId?.let { viewModel.channelOrderFor(it, gruppe).first() } ?: emptyList()
            val vorgemerkt = lineId?.let { viewModel.pinnedChannelsFor(it, gruppe).first() }
            applyGroupOrder(
                originalOrder = kanaele.channels
                    .filter { it.groupTitle == gruppe }
                    // Alphabetische Vorsortierung, fehlende Namen zuletzt.
                    .sortedWith(compareBy(nullsLast()) { it.name }),
                order = reihenfolge,
                pinned = vorgemerkt ?: emptyList(),
            ) { it.favoriteKey }
        }
    }
    // An unknown start key leaves the list empty, so the index is -1.
    val sprungIndex = geordnet.indexOfFirst { it.favoriteKey == startKey }
    // The key and zap list are cleared before the index check, so each jump is consumed once,
    // whether it starts or fails.
    sprungKanal.value = null
    sprungZappListe.value = null
    if (sprungIndex < 0) {
        sprungLaeuft.value = false
        return
    }
    // The whole sequence plays live, and the series, content keys and catch-up program left from
    // earlier playback are reset.
    playerChannels.value = geordnet
    playerSeriesId.value = null
    playerContentKeys.value = emptyList()
    playerStartIndex.value = sprungIndex
    playerIsLive.value = true
    playerCatchUpProgram.value = null
    launcherEinstieg.value = "player"
    navController.navigate("player")
}
