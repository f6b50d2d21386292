/*
 * Cold String flow. Collecting it collects upstream through a new RoomNameCollector, so upstream
 * exceptions and cancellation reach the caller unchanged.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomNameFlow(private val upstream: Flow<Preferences>, private val repository: UiSettingsRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            RoomNameCollector(collector, repository)
        )
    }
}
