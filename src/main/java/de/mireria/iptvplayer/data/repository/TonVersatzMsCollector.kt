/*
 * Pulls the stored Int offset from each preferences snapshot and emits it to the wrapped
 * collector.
 */
package de.mireria.iptvplayer.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TonVersatzMsCollector(private val collector: FlowCollector<Int>, private val repository: UiSettingsRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits 0, so consumers always receive a number.
        collector.emit(value[repository.tonVersatzMsKey] ?: 0)
    }
}
