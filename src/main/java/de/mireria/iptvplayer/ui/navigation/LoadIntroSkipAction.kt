/*
 * Returns the view model's intro-skip value for an id, possibly null.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel

internal class LoadIntroSkipAction(
    private val viewModel: AppViewModel,
) {

    suspend fun execute(id: String): Long? = viewModel.loadIntroSkip(id)
}
