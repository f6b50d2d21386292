/*
 * Keeps the picture stalls ("Bild-Aussetzer") the player's watchdog reports: how long the picture
 * stood still, whether only the picture stood (sound ran on), and whether the title was reloaded.
 * The log is a file, so it survives a restart; init reads it back at app start.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
data class FreezeEvent(
    val atMs: Long,
    val kanal: String,
    val nurBild: Boolean,
    val stillstandMs: Long,
    val neuGeladen: Boolean,
)

object FreezeDiagnostics {
    private val protokoll = DiagnoseProtokoll("freeze_log.jsonl", FreezeEvent.serializer())

    val eintraege: StateFlow<List<FreezeEvent>> get() = protokoll.eintraege

    fun init(context: Context) = protokoll.laden(context)

    fun record(event: FreezeEvent) = protokoll.anhaengen(event)
}
