/*
 * Holds fixed composable lambdas that are created once and reused instead of being rebuilt on
 * every recomposition. The RowScope lambdas each render a single button label. The parameterless
 * lambdas render dialog titles. The lambdas with an AnimatedContentScope receiver and a
 * NavBackStackEntry parameter fit navigation destinations, and each one shows exactly one screen.
 * None of them keeps state, so they can be read in any order.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.mireria.iptvplayer.ui.screens.FreezeLogScreen
import de.mireria.iptvplayer.ui.screens.KeyDiagnosticsScreen
import de.mireria.iptvplayer.ui.screens.PlaybackErrorLogScreen
import de.mireria.iptvplayer.ui.screens.SpeicherScreen
import de.mireria.iptvplayer.ui.screens.AnleitungExternerPlayerScreen

// Shared composable lambdas for the navigation graph's dialogs and routes.
object `ComposableSingletons$NavGraphKt` {
    /**
     * This is text-only button content: the RowScope receiver lets it fill a button's row slot,
     * but the scope itself is never used.
     */
    internal val jaKnopf: @Composable RowScope.() -> Unit =
        {
            Text("Ja")
        }

    internal val neinKnopf: @Composable RowScope.() -> Unit =
        {
            Text("Nein")
        }

    /**
     * This lambda takes no receiver or parameter, so it fits a title slot rather than button
     * content.
     */
    internal val appBeendenTitel: @Composable () -> Unit =
        {
            Text("App beenden?")
        }

    internal val verstandenKnopf: @Composable RowScope.() -> Unit =
        {
            Text("Verstanden")
        }

    internal val antwortTitel: @Composable () -> Unit =
        {
            Text("Antwort von Jonas")
        }

    internal val aktualisierenKnopf: @Composable RowScope.() -> Unit =
        {
            Text("Jetzt aktualisieren")
        }

    internal val spaeterKnopf: @Composable RowScope.() -> Unit =
        {
            Text("Später")
        }

    internal val updateTitel: @Composable () -> Unit =
        {
            Text("Update vorhanden")
        }

    /**
     * The back stack entry is ignored, so the screen is shown without any route arguments.
     */
    internal val anleitungExternSeite: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            AnleitungExternerPlayerScreen()
        }

    /**
     * Like the destination above, this takes nothing from its entry argument.
     */
    internal val freezeLogSeite: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            FreezeLogScreen()
        }

    internal val speicherSeite: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            SpeicherScreen()
        }

    internal val wiedergabeFehlerSeite: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            PlaybackErrorLogScreen()
        }

    internal val tastenDiagnoseSeite: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            KeyDiagnosticsScreen()
        }
}
