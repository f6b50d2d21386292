/*
 * Turns a preferences flow into a Boolean flow. Each collect subscribes upstream again, through a
 * new collector that wraps the caller's, so nothing runs until collected.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BildfrequenzAngleichenFlow(private val upstream: Flow<Preferences>, private val repository: UiSettingsRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            BildfrequenzAngleichenCollector(collector, repository)
        )
    }
}
