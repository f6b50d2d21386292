/*
 * Stand-in for the developer's support service that the app's data/net/SupportApi talks to: the
 * update source (the newest version, from data/support/update.json), the inbox for problem reports
 * ("Problem melden"), the replies to them and the messages for the app's message banner. A small
 * HTTP server on 127.0.0.1; the replies and messages come in through its operator paths, as the
 * developer would write them.
 *
 *   GET  /update                      {"version","url"}
 *   POST /berichte                    {"geraet","text",...} -> {"id"}
 *   GET  /antworten?geraet=<id>       ungelesene Antworten an dieses Gerät
 *   POST /antworten/<id>/gelesen      Antwort als gelesen markieren
 *   GET  /nachrichten                 Nachrichten an alle
 *   POST /berichte/<id>/antwort       {"text"}  (Betreiber: auf einen Bericht antworten)
 *   POST /nachrichten                 {"text"}  (Betreiber: Nachricht an alle)
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupportServer(port: Int = 0) {

    private class Antwort(val id: String, val geraet: String, val text: String) {
        @Volatile var gelesen = false
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val update: JsonObject = Json.parseToJsonElement(
        SupportServer::class.java.getResource("/servers/support/update.json")!!.readText()
    ).jsonObject

    /** Eingegangene Berichte, wie sie gesendet wurden (mit ihrer "id"). */
    val berichte = CopyOnWriteArrayList<JsonObject>()
    private val antworten = CopyOnWriteArrayList<Antwort>()
    private val nachrichten = CopyOnWriteArrayList<JsonObject>()
    private val zaehler = AtomicInteger(1)

    val adresse: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                bearbeite(ex)
            } catch (e: Exception) {
                antworte(ex, 500, buildJsonObject { put("fehler", e.message ?: e.toString()) })
            } finally {
                ex.close()
            }
        }
    }

    fun starten(): SupportServer = apply { server.start() }

    fun stoppen() = server.stop(0)

    private fun bearbeite(ex: HttpExchange) {
        val pfad = ex.requestURI.path.trimEnd('/')
        val post = ex.requestMethod == "POST"
        val inhalt = if (post) Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject else null
        fun text() = inhalt?.get("text")?.jsonPrimitive?.content.orEmpty()
        when {
            pfad == "/update" -> antworte(ex, 200, update)
            post && pfad == "/berichte" -> {
                val geraet = inhalt!!["geraet"]?.jsonPrimitive?.content.orEmpty()
                if (geraet.isBlank() || text().isBlank()) return antworte(ex, 400, fehler("Bericht ohne Text oder Gerät"))
                val id = "b" + zaehler.getAndIncrement()
                berichte += JsonObject(inhalt + ("id" to JsonPrimitive(id)))
                antworte(ex, 200, buildJsonObject { put("id", id) })
            }
            post && pfad.startsWith("/berichte/") && pfad.endsWith("/antwort") -> {
                val id = pfad.removePrefix("/berichte/").removeSuffix("/antwort")
                val bericht = berichte.firstOrNull { it["id"]?.jsonPrimitive?.content == id }
                    ?: return antworte(ex, 404, fehler("Kein Bericht $id"))
                val antwort = Antwort("a" + zaehler.getAndIncrement(), bericht["geraet"]!!.jsonPrimitive.content, text())
                antworten += antwort
                antworte(ex, 200, buildJsonObject { put("id", antwort.id) })
            }
            pfad == "/antworten" -> {
                val geraet = ex.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("geraet=") }?.substringAfter('=')
                    ?.let { URLDecoder.decode(it, "UTF-8") }
                antworte(ex, 200, JsonArray(antworten.filter { it.geraet == geraet && !it.gelesen }.map {
                    buildJsonObject { put("id", it.id); put("text", it.text) }
                }))
            }
            post && pfad.startsWith("/antworten/") && pfad.endsWith("/gelesen") -> {
                val id = pfad.removePrefix("/antworten/").removeSuffix("/gelesen")
                val antwort = antworten.firstOrNull { it.id == id } ?: return antworte(ex, 404, fehler("Keine Antwort $id"))
                antwort.gelesen = true
                antworte(ex, 200, buildJsonObject { put("id", id) })
            }
            post && pfad == "/nachrichten" -> {
                val nachricht = buildJsonObject { put("id", "n" + zaehler.getAndIncrement()); put("text", text()) }
                nachrichten += nachricht
                antworte(ex, 200, nachricht)
            }
            pfad == "/nachrichten" -> antworte(ex, 200, JsonArray(nachrichten.toList()))
            else -> antworte(ex, 404, fehler("Unbekannter Pfad $pfad"))
        }
    }

    private fun fehler(text: String) = buildJsonObject { put("fehler", text) }

    private fun antworte(ex: HttpExchange, status: Int, inhalt: JsonElement) {
        val bytes = inhalt.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
