/*
 * Keeps the playback errors the player reports (PlaybackListener records one per failed or retried
 * start) for the "Wiedergabe-Fehler" page, persisted across restarts.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** Ein Wiedergabe-Fehler; [errorCode] ist der Name des PlaybackException-Codes. */
@Serializable
data class PlaybackErrorEvent(
    val timestampMs: Long,
    val channelName: String,
    val isLive: Boolean,
    val errorCode: String,
    val detail: String,
)

object PlaybackErrorDiagnostics {
    private val protokoll = DiagnoseProtokoll("playback_errors.jsonl", PlaybackErrorEvent.serializer())

    val eintraege: StateFlow<List<PlaybackErrorEvent>> get() = protokoll.eintraege

    fun init(context: Context) = protokoll.laden(context)

    fun record(event: PlaybackErrorEvent) = protokoll.anhaengen(event)
}
