/*
 * Returns viewModel.loadResume's ResumePoint for a url, or null when it has none.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.ui.AppViewModel

internal class LoadResumePointAction(
    private val viewModel: AppViewModel,
) {

    suspend fun execute(url: String): ResumePoint? = viewModel.loadResume(url)
}
