/*
 * The four colour keys of a TV remote as events: the main activity turns their key codes into a
 * ColorKey and emits it; the player collects them with PendingColorCollector.
 */
package de.mireria.iptvplayer.util

import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class ColorKey(val keyCode: Int) {
    RED(KeyEvent.KEYCODE_PROG_RED),
    GREEN(KeyEvent.KEYCODE_PROG_GREEN),
    YELLOW(KeyEvent.KEYCODE_PROG_YELLOW),
    BLUE(KeyEvent.KEYCODE_PROG_BLUE);

    companion object {
        private val gedrueckt = MutableSharedFlow<ColorKey>(extraBufferCapacity = 8)
        val events: SharedFlow<ColorKey> = gedrueckt.asSharedFlow()

        /** Die Farbtaste zum KeyCode, sonst null. */
        fun ausTaste(keyCode: Int): ColorKey? = entries.firstOrNull { it.keyCode == keyCode }

        fun emit(taste: ColorKey) {
            gedrueckt.tryEmit(taste)
        }
    }
}
