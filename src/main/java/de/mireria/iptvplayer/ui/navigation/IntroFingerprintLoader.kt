/*
 * Suspending callable that looks up the stored intro fingerprint for an id by forwarding it to
 * loadIntroFingerprint on AppViewModel.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.ui.AppViewModel

 public class IntroFingerprintLoader(
    private val viewModel: AppViewModel
) { public suspend operator fun invoke(id: String): IntroFingerprintStore.Stored? = viewModel.loadIntroFingerprint(id) }
