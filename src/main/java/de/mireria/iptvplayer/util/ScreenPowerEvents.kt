/*
 * Turns the system's screen-off broadcast into a flow, so the player can pause when the device
 * goes to standby. The main activity registers the receiver while it exists.
 */
package de.mireria.iptvplayer.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ScreenPowerEvents {
    private val aus = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    /** Einmal je Ausschalten des Bildschirms. */
    val screenOff: SharedFlow<Unit> = aus.asSharedFlow()

    private val empfaenger = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) aus.tryEmit(Unit)
        }
    }

    /** ACTION_SCREEN_OFF lässt sich nur zur Laufzeit empfangen, nicht über das Manifest. */
    fun registrieren(context: Context) {
        ContextCompat.registerReceiver(
            context, empfaenger, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun abmelden(context: Context) {
        context.unregisterReceiver(empfaenger)
    }
}
