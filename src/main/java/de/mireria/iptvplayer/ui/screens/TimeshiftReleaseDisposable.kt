/*
 * Effect cleanup that calls beenden on whatever TimeshiftAufnahme is current at disposal time;
 * when the state holds null, nothing happens.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme

class TimeshiftReleaseDisposable(
    private val timeshift: MutableState<TimeshiftAufnahme?>,
) : DisposableEffectResult {
    override fun dispose() {
        timeshift.value?.beenden()
    }
}
