/*
 * Stores each ColorKey from a flow in shared state, overwriting the previous value so only the
 * latest key is kept.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.util.ColorKey

import kotlinx.coroutines.flow.FlowCollector

class PendingColorCollector(
    private val pendingColorKey: MutableState<ColorKey?>,
) : FlowCollector<ColorKey> {
    override suspend fun emit(value: ColorKey) {
        pendingColorKey.value = value
    }
}
