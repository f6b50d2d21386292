/*
 * Stand-in for the IPTV provider (an Xtream-style panel) on 127.0.0.1 with the JDK HttpServer.
 * It answers player_api.php (login and account state, live/VOD/series categories and lists,
 * series info, short EPG) from the data file servers/anbieter.json, and serves the streams under
 * /live, /movie, /series and /timeshift/<user>/<password>/... with media AnbieterMedien makes.
 * A wrong user or password gets auth 0 from the API and 403 for a stream. A channel with medium
 * "ton_haengt" sends half a second of its tone, then no more data while the connection stays open
 * for a minute (a stalling stream). EPG titles are plain
 * text (the panel's data file holds a repeating day plan per channel, laid out from midnight).
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers player_api.php requests and serves media streams from one JSON data file, counting each
 * account's open streams so the login answer reports them as active_cons.
 */
class XtreamAnbieter(port: Int = 0) {
    private val daten = Json.parseToJsonElement(
        javaClass.getResource("/servers/anbieter.json")!!.readText()
    ).jsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val medien = ConcurrentHashMap<String, ByteArray>()
    private val aktiv = ConcurrentHashMap<String, AtomicInteger>()

    /** Adresse, die eine Line als host eintragen muss. */
    val adresse: String get() = "http://127.0.0.1:${server.address.port}"

    fun starten(): XtreamAnbieter = apply {
        server.createContext("/player_api.php") { ex -> antworte(ex) { api(ex) } }
        for (art in listOf("live", "movie", "series", "timeshift")) {
            server.createContext("/$art/") { ex -> antworte(ex) { strom(ex, art) } }
        }
        // Eigene Threads je Anfrage: ein hängender Strom hält nur seine Verbindung auf.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stoppen() = server.stop(0)

    private fun konto(user: String?, pass: String?): JsonObject? =
        daten["konten"]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it.text("username") == user && it.text("password") == pass }

    private fun api(ex: HttpExchange): Pair<Int, ByteArray> {
        val q = parameter(ex.requestURI.rawQuery)
        val konto = konto(q["username"], q["password"])
            ?: return 200 to """{"user_info":{"auth":0}}""".toByteArray()
        val kategorie = q["category_id"]
        fun liste(name: String) = JsonArray(daten[name]!!.jsonArray.filter {
            kategorie == null || it.jsonObject.text("category_id") == kategorie
        })
        val antwort: JsonElement = when (q["action"]) {
            null -> buildJsonObject {
                put("user_info", buildJsonObject {
                    put("username", konto.text("username"))
                    put("auth", 1)
                    put("status", "Active")
                    put("exp_date", konto.text("exp_date"))
                    put("active_cons", (aktiv[konto.text("username")]?.get() ?: 0).toString())
                    put("max_connections", konto.text("max_connections"))
                })
                put("server_info", buildJsonObject {
                    put("url", "127.0.0.1")
                    put("port", server.address.port.toString())
                    put("timestamp_now", System.currentTimeMillis() / 1000)
                })
            }
            "get_live_categories" -> daten["live_categories"]!!
            "get_vod_categories" -> daten["vod_categories"]!!
            "get_series_categories" -> daten["series_categories"]!!
            "get_live_streams" -> liste("live_streams")
            "get_vod_streams" -> liste("vod_streams")
            "get_series" -> liste("series")
            "get_series_info" -> {
                val id = q["series_id"]
                val serie = daten["series"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.text("series_id") == id }
                    ?: return 200 to "[]".toByteArray()
                // Only info and episodes are sent, whereas a real Xtream panel's get_series_info
                // also carries a seasons list.
                buildJsonObject {
                    put("info", serie)
                    put("episodes", daten["series_episodes"]!!.jsonObject[id] ?: JsonObject(emptyMap()))
                }
            }
            "get_short_epg" -> kurzEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> return 400 to "unbekannte action".toByteArray()
        }
        return 200 to antwort.toString().toByteArray()
    }

    /** Tagesplan des Senders ab Mitternacht (UTC) wiederholt; die laufende und die folgenden Sendungen. */
    private fun kurzEpg(streamId: String?, limit: Int): JsonElement {
        val sender = daten["live_streams"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.text("stream_id") == streamId }
        val epgId = sender?.text("epg_channel_id")
        val plan = epgId?.let { daten["epg"]!!.jsonObject[it]?.jsonArray }
        val jetzt = System.currentTimeMillis() / 1000
        var start = jetzt - jetzt % 86_400
        val liste = buildJsonArray {
            if (plan == null || plan.isEmpty()) return@buildJsonArray
            var i = 0
            var n = 0
            while (n < limit) {
                val eintrag = plan[i++ % plan.size].jsonArray
                val stop = start + eintrag[1].jsonPrimitive.int * 60
                if (stop > jetzt) {
                    n++
                    add(buildJsonObject {
                        put("epg_id", epgId)
                        put("channel_id", epgId)
                        // Title and description go out as plain text, whereas a real Xtream panel
                        // base64-encodes both fields in get_short_epg.
                        put("title", eintrag[0].jsonPrimitive.content)
                        put("description", eintrag[2].jsonPrimitive.content)
                        put("start_timestamp", start.toString())
                        put("stop_timestamp", stop.toString())
                    })
                }
                start = stop
            }
        }
        return buildJsonObject { put("epg_listings", liste) }
    }

    /** /<art>/<user>/<password>/<id>.<ext>, bei timeshift /timeshift/<user>/<password>/<dauer>/<start>/<id>.<ext> */
    private fun strom(ex: HttpExchange, art: String): Pair<Int, ByteArray> {
        val teile = ex.requestURI.path.trim('/').split('/')
        if (teile.size < 4) return 404 to ByteArray(0)
        val konto = konto(teile[1], teile[2]) ?: return 403 to ByteArray(0)
        val id = teile.last().substringBefore('.')
        val eintrag = when (art) {
            "live", "timeshift" -> daten["live_streams"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.text("stream_id") == id }
            "movie" -> daten["vod_streams"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.text("stream_id") == id }
            else -> daten["series_episodes"]!!.jsonObject.values.flatMap { s -> s.jsonObject.values.flatMap { it.jsonArray } }
                .map { it.jsonObject }.firstOrNull { it.text("id") == id }
        } ?: return 404 to ByteArray(0)
        val medium = eintrag.text("medium") ?: if (art == "live" || art == "timeshift") "ton" else "avi"
        val hz = eintrag.text("ton_hz")?.toInt() ?: 440
        val bytes = medien.getOrPut("$medium/$hz") {
            when (medium) {
                "avi_kopffehler" -> AnbieterMedien.avi(kopffehler = true)
                "avi" -> AnbieterMedien.avi(kopffehler = false)
                else -> AnbieterMedien.wav(hz)
            }
        }
        ex.responseHeaders.add("Content-Type", if (medium.startsWith("ton")) "audio/wav" else "video/x-msvideo")
        // Open streams are only counted and never refused past max_connections, unlike a real
        // panel, which limits an account's parallel connections.
        val zaehler = aktiv.getOrPut(konto.text("username")!!) { AtomicInteger() }
        zaehler.incrementAndGet()
        try {
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use {
                if (medium == "ton_haengt") {
                    it.write(bytes, 0, 44 + 48_000)
                    it.flush()
                    Thread.sleep(60_000)
                } else {
                    it.write(bytes)
                }
            }
        } finally {
            zaehler.decrementAndGet()
        }
        return -1 to ByteArray(0)
    }

    private fun antworte(ex: HttpExchange, arbeit: () -> Pair<Int, ByteArray>) {
        try {
            val (status, body) = arbeit()
            if (status < 0) return
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        } finally {
            ex.close()
        }
    }

    private fun parameter(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun JsonObject.text(name: String): String? = this[name]?.jsonPrimitive?.content
}
