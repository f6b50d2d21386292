/*
 * Cold Boolean flow over the preferences flow. Collecting it collects upstream through a new
 * VideoTunnelingCollector, which extracts the flag from each snapshot.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VideoTunnelingFlow(private val upstream: Flow<Preferences>, private val repository: UiSettingsRepository) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            VideoTunnelingCollector(collector, repository)
        )
    }
}
