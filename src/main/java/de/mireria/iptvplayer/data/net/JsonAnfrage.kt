/*
 * One JSON request to one of the app's own services (recording server, support service): sends the
 * body as JSON, parses the JSON reply, and turns a refused request into an IOException carrying the
 * service's "fehler" text. Runs on the IO dispatcher.
 */
package de.mireria.iptvplayer.data.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal suspend fun jsonAnfrage(server: String, methode: String, pfad: String, inhalt: JsonObject? = null): JsonElement =
    withContext(Dispatchers.IO) {
        val verbindung = URL(server.trimEnd('/') + pfad).openConnection() as HttpURLConnection
        try {
            verbindung.requestMethod = methode
            verbindung.connectTimeout = 10_000
            verbindung.readTimeout = 20_000
            if (inhalt != null) {
                verbindung.doOutput = true
                verbindung.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                verbindung.outputStream.use { it.write(inhalt.toString().toByteArray()) }
            }
            val status = verbindung.responseCode
            val strom = if (status in 200..299) verbindung.inputStream else verbindung.errorStream
            val antwort = strom?.use { it.readBytes().decodeToString() }.orEmpty()
            if (status !in 200..299) {
                val fehler = runCatching {
                    (Json.parseToJsonElement(antwort).jsonObject["fehler"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
                throw IOException(fehler ?: "Server antwortet mit HTTP $status")
            }
            Json.parseToJsonElement(antwort)
        } finally {
            verbindung.disconnect()
        }
    }
