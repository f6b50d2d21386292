/*
 * Suspending callable that returns the resume point for a stream URL by forwarding it to
 * loadResume on AppViewModel.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.ui.AppViewModel

 public class ResumePointLoader(
    private val viewModel: AppViewModel
) { public suspend operator fun invoke(url: String): ResumePoint? = viewModel.loadResume(url) }
