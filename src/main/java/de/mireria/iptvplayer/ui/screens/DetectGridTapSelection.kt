/*
 * Runs a tap detector in a pointer input scope that, on any tap, passes the grid, EPG and playback
 * states to activateGridSelection. The tap offset is ignored, so where the tap lands never affects
 * the selection; only the passed states do. detectTapGestures suspends until the input block is
 * cancelled.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram

suspend fun PointerInputScope.detectGridTapSelection(
    channels: List<Channel>,
    gridChannelIndex: MutableIntState,
    epgByChannel: Map<String, List<EpgProgram>>,
    gridSelectedTime: MutableLongState,
    now: MutableLongState,
    currentIndex: MutableIntState,
    catchUpForIndex: MutableIntState,
    catchUpProgram: MutableState<EpgProgram?>,
    epgGridOpen: MutableState<Boolean>,
) {
    detectTapGestures(
        onTap = {
            activateGridSelection(
                channels, gridChannelIndex, epgByChannel, gridSelectedTime, now,
                currentIndex, catchUpForIndex, catchUpProgram, epgGridOpen
            )
        },
    )
}
