/*
 * Emits the stored code string from each preferences snapshot to the wrapped String collector.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RoomCodeCollector(private val collector: FlowCollector<String>, private val repository: UiSettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is replaced, so downstream always receives a non-null String.
        collector.emit(value[repository.roomCodeKey] ?: "")
    }
}
