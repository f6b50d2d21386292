/*
 * Flow collector that asks the view model to release its lock for standby on every emitted Unit
 * signal.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.ui.AppViewModel
import kotlinx.coroutines.flow.FlowCollector

 public class ReleaseStandbyCollector(
    private val viewModel: AppViewModel
) : FlowCollector<Unit> { public override suspend fun emit(value: Unit): Unit { viewModel.releaseLockForStandby() } }
