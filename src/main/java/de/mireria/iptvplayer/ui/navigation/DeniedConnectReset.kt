/*
 * Cancels a pending channel jump when the line connection state is Denied by clearing the running
 * flag and the jump key, which leaves launchSprungChannel nothing to start. Other states leave
 * both untouched.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.mireria.iptvplayer.ui.LineConnectUiState

/**
 * Wurde die Verbindung verweigert, werden [sprungLaeuft] und [sprungKanal]
 * zurueckgesetzt, damit kein offener Sprung haengen bleibt.
 */
internal suspend fun resetOnDeniedConnect(
    connectState: State<LineConnectUiState>,
    sprungLaeuft: MutableState<Boolean>,
    sprungKanal: MutableState<String?>,
) {
    if (connectState.value is LineConnectUiState.Denied) {
        sprungLaeuft.value = false
        sprungKanal.value = null
    }
}
