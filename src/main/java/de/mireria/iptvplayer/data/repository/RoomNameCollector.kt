/*
 * Forwards the stored name string from each preferences snapshot to the downstream collector.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RoomNameCollector(private val collector: FlowCollector<String>, private val repository: UiSettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is replaced, so downstream gets a non-null String even before any value is
        // stored.
        collector.emit(value[repository.roomNameKey] ?: "")
    }
}
