/*
 * Starts a recording of one channel up to the program's stop time and reports success or failure
 * as German text through rueckmeldung.
 */
package de.mireria.iptvplayer.ui.navigation

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.ui.util.formatEpgTime

internal class RecordingStartAction(
    private val rueckmeldung: (String) -> Unit,
    private val channel: Channel,
    private val program: EpgProgram,
) {

    suspend fun execute() {
        val text = try {
            // A non-null reply is appended in parentheses after the stop time; null adds nothing.
            val auf = RecordingApi.startRecording(channel.name, channel.streamUrl, program.stop)
            "Aufnahme läuft bis ${formatEpgTime(program.stop)}${auf?.let { " ($it)" }.orEmpty()}"
        } catch (e: Exception) {
            "Aufnahme fehlgeschlagen: ${e.message ?: "unbekannter Fehler"}"
        }
        rueckmeldung(text)
    }
}
