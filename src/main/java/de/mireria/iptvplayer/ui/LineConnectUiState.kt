/*
 * State of the connection to a line: idle, connecting, connected (with the provider's account
 * state), denied by the provider (wrong user or password), or failed (provider unreachable or
 * answering nonsense).
 */
package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.XtreamApi

sealed class LineConnectUiState {
    data object Idle : LineConnectUiState()
    data class Connecting(val line: Line) : LineConnectUiState()
    data class Connected(val line: Line, val konto: XtreamApi.Konto) : LineConnectUiState()
    data class Denied(val line: Line) : LineConnectUiState()
    data class Error(val line: Line, val message: String) : LineConnectUiState()
}
