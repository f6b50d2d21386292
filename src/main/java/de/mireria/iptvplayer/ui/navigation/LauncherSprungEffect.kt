/*
 * Turns a pending launcher jump into navigation once a jump order and a playlist line both exist.
 * It fetches the target and flags the jump as running. The three media targets then go through
 * enterMedia, and the others are handled inline. Browse entries make their tab, filter and
 * navigation changes inside the viewModel.enterBrowsing callback.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Verarbeitet einen zugewiesenen Launcher-Sprung, sobald Playlist und Navigation bereitstehen. */
internal suspend fun CoroutineScope.launcherSprungEffect(
    navController: NavHostController,
    viewModel: AppViewModel,
    launcherAuftrag: State<LauncherSprung.Ziel?>,
    currentLine: MutableState<Line?>,
    sprungLaeuft: MutableState<Boolean>,
    launcherEinstieg: MutableState<String?>,
    selectedTab: MutableState<MediaTab>,
    showFavoritesOnly: MutableState<Boolean>,
    activeExtraListIndex: MutableState<Int?>,
    showClassicChannelList: MutableState<Boolean>,
    sprungZappListe: MutableState<List<String>?>,
    sprungKanal: MutableState<String?>,
) {
    // Nothing happens until an order is set and a line is chosen, and in that case no target is
    // fetched.
    if (launcherAuftrag.value == null || currentLine.value == null) return
    // The target comes from LauncherSprung.abholen, not from launcherAuftrag, which only gates the
    // call; a null result ends it.
    val ziel = LauncherSprung.abholen() ?: return
    // Set before branching and not reset here, so it stays true for every target.
    sprungLaeuft.value = true
    when (ziel) {
        LauncherSprung.Ziel.Live -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.LIVE)
        }
        LauncherSprung.Ziel.Filme -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.VOD)
        }
        LauncherSprung.Ziel.Serien -> {
            launcherEinstieg.value = "browse"
            enterMedia(viewModel, currentLine, navController, selectedTab, MediaTab.SERIES)
        }
        LauncherSprung.Ziel.Aufnahmen -> {
            // Recordings open directly, without enterBrowsing, so no tab or line state changes.
            launcherEinstieg.value = "recordings"
            navController.navigate("recordings")
        }
        LauncherSprung.Ziel.Programmfuehrer -> {
            // This return leaves the whole function if the line has turned null since the check
            // above.
            val line = currentLine.value ?: return
            viewModel.enterBrowsing(line) {
                selectedTab.value = MediaTab.LIVE
                showFavoritesOnly.value = true
                activeExtraListIndex.value = null
                showClassicChannelList.value = false
                launcherEinstieg.value = "live_channels"
                navController.navigate("live_channels")
            }
        }
        is LauncherSprung.Ziel.Kanal -> {
            val line = currentLine.value ?: return
            // Unlike the other targets, this branch navigates nowhere; it only hands the zap list
            // and favourite key to sprungZappListe and sprungKanal.
            viewModel.enterBrowsing(line) {
                selectedTab.value = MediaTab.LIVE
                sprungZappListe.value = ziel.zappListe
                sprungKanal.value = ziel.favoritenSchluessel
            }
        }
    }
}

/**
 * Wechselt in den Browsing-Modus und öffnet den gewünschten Medientab.
 */
private fun enterMedia(
    viewModel: AppViewModel,
    currentLine: State<Line?>,
    navController: NavController,
    selectedTab: MutableState<MediaTab>,
    tab: MediaTab,
) {
    val line = currentLine.value ?: return
    viewModel.enterBrowsing(line) {
        selectedTab.value = tab
        // launchSingleTop keeps a second browse entry off the back stack, and restoreState brings
        // back its saved state.
        navController.navigate("browse") {
            launchSingleTop = true
            restoreState = true
        }
    }
}
