/*
 * Reads the stored flag from each preferences snapshot and passes it to the wrapped Boolean
 * collector, once per snapshot.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BildfrequenzAngleichenCollector(private val collector: FlowCollector<Boolean>, private val repository: UiSettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as false, so a store without this key still emits a value.
        collector.emit(value[repository.bildfrequenzAngleichenKey] ?: false)
    }
}
