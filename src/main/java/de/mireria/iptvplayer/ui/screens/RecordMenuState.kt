/*
 * Tracks the record menu: closed, showing options, or entering a time.
 */
package de.mireria.iptvplayer.ui.screens

sealed interface RecordMenuState {
    data object Closed : RecordMenuState
    data object Options : RecordMenuState
    data object EnteringTime : RecordMenuState
}
