/*
 * Unwinds the navigation back stack toward the media type screen while the given state holds a
 * launcher target; it is a suspend function, so it runs inside a coroutine.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.launcher.LauncherSprung

// When a launcher target is pending, return to the media type screen unless already on "lines" or "media_type".
internal suspend fun popToMediaTypeOnLauncherZiel(
    navController: NavHostController,
    launcherZiel: State<LauncherSprung.Ziel?>
) {
    if (launcherZiel.value == null) return

    // With no current entry or a route-less destination there is nothing to compare, so it
    // returns.
    val route = navController.currentBackStackEntry?.destination?.route ?: return
    if (route == "lines" || route == "media_type") return

    // inclusive = false keeps media_type on the stack as the screen shown.
    navController.popBackStack("media_type", inclusive = false)
}
