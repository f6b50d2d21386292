/*
 * Client of the developer's support service: the newest app version for "Version & Update", sending
 * a problem report with device data ("Problem melden"), fetching the replies to this device's
 * reports and marking them read, and the messages for the message banner.
 */
package de.mireria.iptvplayer.data.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SupportApi {

    /** Adresse des Dienstes; Läufe und Tests richten sie auf 127.0.0.1. */
    @Volatile
    var server: String = "https://support.mireria.example"

    data class Update(val version: String, val url: String)

    suspend fun neuesteVersion(): Update {
        val o = jsonAnfrage(server, "GET", "/update").jsonObject
        return Update(o.getValue("version").jsonPrimitive.content, o.getValue("url").jsonPrimitive.content)
    }

    /** Schickt einen Bericht; [daten] sind die Gerätedaten. Liefert die Kennung des Berichts. */
    suspend fun berichtSenden(geraet: String, text: String, daten: Map<String, String>): String {
        val bericht = buildJsonObject {
            put("geraet", geraet)
            put("text", text)
            daten.forEach { (name, wert) -> put(name, wert) }
        }
        return jsonAnfrage(server, "POST", "/berichte", bericht).jsonObject.getValue("id").jsonPrimitive.content
    }

    suspend fun antworten(geraet: String): List<Nachricht> =
        nachrichtenAus("/antworten?geraet=" + java.net.URLEncoder.encode(geraet, "UTF-8"))

    suspend fun antwortGelesen(id: String) {
        jsonAnfrage(server, "POST", "/antworten/$id/gelesen", JsonObject(emptyMap()))
    }

    suspend fun nachrichten(): List<Nachricht> = nachrichtenAus("/nachrichten")

    private suspend fun nachrichtenAus(pfad: String): List<Nachricht> =
        jsonAnfrage(server, "GET", pfad).jsonArray.map {
            val o = it.jsonObject
            Nachricht(o.getValue("id").jsonPrimitive.content, o.getValue("text").jsonPrimitive.content)
        }
}
