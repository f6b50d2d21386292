/*
 * Converts each preferences snapshot into the stored tunneling flag and emits it downstream, once
 * per upstream emission.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VideoTunnelingCollector(private val collector: FlowCollector<Boolean>, private val repository: UiSettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields false instead of null.
        collector.emit(value[repository.videoTunnelingKey] ?: false)
    }
}
