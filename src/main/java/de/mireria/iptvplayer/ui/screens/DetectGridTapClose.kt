/*
 * Closes the EPG grid on any tap anywhere in the scope by setting epgGridOpen to false.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectGridTapClose(
    epgGridOpen: MutableState<Boolean>,
) {
    detectTapGestures(onTap = {
        epgGridOpen.value = false
    })
}
