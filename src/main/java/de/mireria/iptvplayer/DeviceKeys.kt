/*
 * Turns keycode 104 into a back event, and returns false for all other keys.
 */
package de.mireria.iptvplayer

/**
 * KeyCode 104 (KEYCODE_BUTTON_L2) wirkt wie Zurück.
 */
fun handleDeviceSpecificKey(keyCode: Int): Boolean = if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_L2) {
    de.mireria.iptvplayer.util.BackKeyEvents.emit()
    true
} else {
    false
}
