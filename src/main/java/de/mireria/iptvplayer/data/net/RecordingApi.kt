/*
 * Client of the recording server: starts a recording of a stream up to a stop time, stops one, and
 * reads the running recordings, the finished ones and the recorded files as the app's models. Every
 * call runs on the IO dispatcher; a refused order or an unreachable server throws an IOException
 * whose message is the server's German error text.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.AufnahmeDatei
import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object RecordingApi {

    /** Adresse des Aufnahme-Servers; Läufe und Tests richten sie auf 127.0.0.1. */
    @Volatile
    var server: String = "http://aufnahme.local:8095"

    /**
     * Nimmt [streamUrl] bis [stopAt] (Epoch-Millis; 0 = bis der Stream endet) auf. Die Antwort ist
     * der Hinweis des Servers (z. B. "verlängert"), sonst null.
     */
    suspend fun startRecording(channelName: String, streamUrl: String, stopAt: Long): String? {
        val auftrag = buildJsonObject {
            put("channelName", channelName)
            put("streamUrl", streamUrl)
            put("stopAt", stopAt)
        }
        return anfrage("POST", "/aufnahmen", auftrag).jsonObject.text("hinweis")
    }

    suspend fun stopRecording(id: String) {
        anfrage("POST", "/aufnahmen/$id/stopp", JsonObject(emptyMap()))
    }

    suspend fun listActive(): List<Recording> =
        anfrage("GET", "/aufnahmen/aktiv").jsonArray.map {
            val o = it.jsonObject
            Recording(
                id = o.text("id").orEmpty(),
                channelName = o.text("channelName").orEmpty(),
                startedAt = o.text("startedAt").orEmpty(),
                stopAt = o.text("stopAt"),
                durationSeconds = o.zahl("durationSeconds"),
                progressSeconds = o.zahl("progressSeconds") ?: 0.0,
                percent = o.prim("percent")?.intOrNull,
                teil = o.prim("teil")?.intOrNull ?: 1,
                wartet = o.prim("wartet")?.booleanOrNull ?: false,
            )
        }

    suspend fun listFinished(): List<FinishedRecording> =
        anfrage("GET", "/aufnahmen/beendet").jsonArray.map {
            val o = it.jsonObject
            FinishedRecording(
                id = o.text("id").orEmpty(),
                channelName = o.text("channelName").orEmpty(),
                endedAt = o.text("endedAt").orEmpty(),
                wallSeconds = o.zahl("wallSeconds") ?: 0.0,
                bytes = o.prim("bytes")?.longOrNull ?: 0L,
                outcome = o.text("outcome").orEmpty(),
                message = o.text("message"),
                lineUsed = o.text("lineUsed"),
                teile = o.prim("teile")?.intOrNull ?: 1,
            )
        }

    suspend fun listFiles(): List<AufnahmeDatei> =
        anfrage("GET", "/dateien").jsonArray.map {
            val o = it.jsonObject
            AufnahmeDatei(
                path = o.text("path").orEmpty(),
                folder = o.text("folder").orEmpty(),
                name = o.text("name").orEmpty(),
                sizeBytes = o.prim("sizeBytes")?.longOrNull ?: 0L,
                modifiedAt = o.text("modifiedAt").orEmpty(),
                inProgress = o.prim("inProgress")?.booleanOrNull ?: false,
                url = o.text("url").orEmpty(),
            )
        }

    private fun JsonObject.prim(name: String): JsonPrimitive? = (this[name] as? JsonPrimitive)

    private fun JsonObject.text(name: String): String? = prim(name)?.contentOrNull

    private fun JsonObject.zahl(name: String): Double? = prim(name)?.doubleOrNull

    private suspend fun anfrage(methode: String, pfad: String, inhalt: JsonObject? = null): JsonElement =
        jsonAnfrage(server, methode, pfad, inhalt)
}
