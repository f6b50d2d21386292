/*
 * Calls MenuKeyEvents.release with the given owner when the Compose effect is disposed.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.mireria.iptvplayer.util.MenuKeyEvents

internal class PlayerScreenMenuOwnerEffect(private val menuOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        MenuKeyEvents.release(menuOwner)
    }
}
