/*
 * Stand-in for the cinema room server (wss://rooms.example/room): a WebSocket server on 127.0.0.1
 * (Java-WebSocket). A client joins with {"typ":"beitreten","code","name","modell","geraet"} and
 * leaves with {"typ":"verlassen"} or by closing. A room has seats 0 and 1: a joiner gets the lowest
 * free one, a third is turned away (close 4001). Every member hears, on each change, its own seat
 * and the others with id, name and the channel they watch ({"platz":1,"andere":[...]}). Viewers
 * already sitting in a room at start come from the data file servers/kinoraum.json.
 */
package stubs.servers

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class KinoraumServer(port: Int = 0) {
    private class Gast(val id: String, val name: String, val kanal: String?, val platz: Int, val verbindung: WebSocket?)

    private val raeume = HashMap<String, MutableList<Gast>>()
    private val naechsteId = AtomicInteger(1)
    private val bereit = CountDownLatch(1)

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onStart() = bereit.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = verlassen(conn)
        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
        override fun onMessage(conn: WebSocket, message: String) {
            val nachricht = Json.parseToJsonElement(message).jsonObject
            fun text(name: String) = nachricht[name]?.jsonPrimitive?.contentOrNull
            when (text("typ")) {
                "beitreten" -> beitreten(conn, text("code").orEmpty(), text("name").orEmpty())
                "verlassen" -> verlassen(conn)
            }
        }
    }

    init {
        val daten = Json.parseToJsonElement(javaClass.getResource("/servers/kinoraum.json")!!.readText()).jsonObject
        for ((code, gaeste) in daten["raeume"]!!.jsonObject) {
            for (g in gaeste.jsonArray.map { it.jsonObject }) {
                val raum = raeume.getOrPut(code) { mutableListOf() }
                raum += Gast("g${naechsteId.getAndIncrement()}", g["name"]!!.jsonPrimitive.content,
                    g["kanal"]?.jsonPrimitive?.contentOrNull, freierPlatz(raum)!!, null)
            }
        }
    }

    /** Adresse, auf die die Einstellung iptv.kinoraum die App lenkt. */
    val adresse: String get() = "ws://127.0.0.1:${server.port}/room"

    fun starten(): KinoraumServer = apply {
        server.isReuseAddr = true
        server.start()
        bereit.await()
    }

    fun stoppen() = server.stop(1000)

    private fun freierPlatz(raum: List<Gast>): Int? = (0..1).firstOrNull { p -> raum.none { it.platz == p } }

    private fun beitreten(conn: WebSocket, code: String, name: String) = synchronized(raeume) {
        verlassen(conn)
        val raum = raeume.getOrPut(code) { mutableListOf() }
        val platz = freierPlatz(raum) ?: return conn.close(4001, "Raum voll")
        raum += Gast("g${naechsteId.getAndIncrement()}", name, null, platz, conn)
        melden(raum)
    }

    private fun verlassen(conn: WebSocket) = synchronized(raeume) {
        for (raum in raeume.values) if (raum.removeIf { it.verbindung === conn }) melden(raum)
    }

    // Jedem verbundenen Gast seinen Platz und die anderen schicken.
    private fun melden(raum: List<Gast>) {
        for (gast in raum) {
            val an = gast.verbindung?.takeIf { it.isOpen } ?: continue
            an.send(buildJsonObject {
                put("platz", gast.platz)
                put("andere", buildJsonArray {
                    for (o in raum) if (o !== gast) add(buildJsonObject {
                        put("id", o.id)
                        put("name", o.name)
                        put("kanal", o.kanal)
                    })
                })
            }.toString())
        }
    }
}
