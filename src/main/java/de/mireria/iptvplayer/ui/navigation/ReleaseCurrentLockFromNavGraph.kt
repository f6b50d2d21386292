/*
 * Forwards to the view model so it releases its current lock.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal suspend fun releaseCurrentLockFromNavGraph(viewModel: AppViewModel) {
    viewModel.releaseCurrentLock()
}
