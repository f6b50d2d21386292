/*
 * Forwards to the view model to reset its login test.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal suspend fun resetLoginTestFromNavGraph(viewModel: AppViewModel) {
    viewModel.resetLoginTest()
}
