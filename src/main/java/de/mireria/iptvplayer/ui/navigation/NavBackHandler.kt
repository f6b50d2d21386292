/*
 * Reacts to each collected back-press signal in a fixed priority order. A focused search field
 * loses focus first (an open phone search, typing into it, closes with it), then an open phone
 * search is closed, and only after that does navigation change. Navigation compares the current
 * route with the launcher entry route and the route below it. A launcher entry returns to the
 * media_type grid and opens the home screen. The root shows an exit confirmation, and any other
 * screen is popped once.
 */
package de.mireria.iptvplayer.ui.navigation

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.util.HandySucheTracker
import kotlinx.coroutines.flow.FlowCollector

 public class NavBackHandler(
    private val focusManager: FocusManager,
    private val navController: NavHostController,
    private val activity: Activity?,
    private val isSearchFocused: State<Boolean>,
    private val currentBackStackEntry: State<NavBackStackEntry?>,
    private val launcherEinstieg: MutableState<String?>,
    private val showExitConfirm: MutableState<Boolean>
) : FlowCollector<Unit> { public override suspend fun emit(value: Unit): Unit { // Zurück-Taste: erst die aktive Suche schließen, dann die Screen-Navigation.
          // Route VOR dem pop merken.
          if (isSearchFocused.value) {
            // Only focus is cleared (and the phone search typing into the field closed); the back
            // stack is left as it is.
            focusManager.clearFocus()
            HandySucheTracker.schliessen()
          } else if (HandySucheTracker.schliessen()) {
            // Die Handy-Suche wurde geschlossen, sonst nichts tun.
          } else {
            val current = currentBackStackEntry.value?.destination?.route
            // Route des darunterliegenden Screens: dort landet der pop.
            val previous = navController.previousBackStackEntry?.destination?.route
            // The first matching branch wins, so a launcher entry is handled before the root check
            // even when its route is the root.
            when {
              // Launcher-Einstieg: zurück aufs media_type-Grid und die App
              // Richtung Homescreen verlassen.
              launcherEinstieg.value != null && current == launcherEinstieg.value -> {
                  // Clearing the entry means a later back press on the same route takes the normal
                  // branches.
                  launcherEinstieg.value = null
                  navController.popBackStack(
                    route = "media_type",
                    inclusive = false
                  )
                  // With a null activity only the pop happens and the home screen is not opened.
                  activity?.startActivity(
                    Intent(Intent.ACTION_MAIN)
                      .addCategory(Intent.CATEGORY_HOME)
                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  )
                }
              // Am Root: Bestätigung vor dem Beenden zeigen.
              current == "media_type" || previous == null -> showExitConfirm.value = true
              else -> navController.popBackStack()
            }
          } }
}
