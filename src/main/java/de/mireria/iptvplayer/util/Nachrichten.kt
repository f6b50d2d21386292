/*
 * The message banner's source: fetches the support service's messages to all users and shows each
 * one not seen before on this device for a while as the current message (NachrichtenBand shows it),
 * one after the other. The ids of shown messages are kept in the app's preferences, so a message
 * appears once, not at every start.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import de.mireria.iptvplayer.data.net.Nachricht
import de.mireria.iptvplayer.data.net.SupportApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Nachrichten {
    /** So lange steht eine Nachricht im Banner. */
    private const val ANZEIGE_MS = 12_000L
    private const val GEZEIGT = "gezeigt"

    private val _aktuelle = MutableStateFlow<Nachricht?>(null)
    val aktuelle: StateFlow<Nachricht?> = _aktuelle.asStateFlow()

    /** Holt die Nachrichten und zeigt die neuen nacheinander; kehrt zurück, wenn alle gezeigt sind. */
    suspend fun abholen(context: Context) {
        val ablage = context.getSharedPreferences("nachrichten", Context.MODE_PRIVATE)
        for (nachricht in SupportApi.nachrichten()) {
            val gezeigt = ablage.getStringSet(GEZEIGT, emptySet()).orEmpty()
            if (nachricht.id in gezeigt) continue
            ablage.edit().putStringSet(GEZEIGT, gezeigt + nachricht.id).apply()
            _aktuelle.value = nachricht
            delay(ANZEIGE_MS)
            _aktuelle.value = null
        }
    }
}
