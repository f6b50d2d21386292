/*
 * Cold Int flow over the preferences flow. Each collection wraps the caller's collector in a
 * TonVersatzMsCollector that extracts the value from every snapshot.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TonVersatzMsFlow(private val upstream: Flow<Preferences>, private val repository: UiSettingsRepository) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            TonVersatzMsCollector(collector, repository)
        )
    }
}
