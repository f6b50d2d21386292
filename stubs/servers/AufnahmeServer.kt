/*
 * Stand-in for the recording server that the app's data/net/RecordingApi talks to. A small HTTP
 * server on 127.0.0.1 that records for real: a start order opens the given stream and copies it
 * into a file in its folder until the stop time (or until the stream ends, when no stop time is
 * given). A dropped connection before the stop time is reconnected as a further part. It lists
 * the running recordings, the finished ones with their outcome, and the files, which it also
 * serves. Times go out as ISO-8601 in UTC, file names end in "_YYYY-MM-DDTHH-MM-SSZ".
 *
 *   POST /aufnahmen               {"channelName","streamUrl","stopAt": epoch ms, 0 = bis zum Ende}
 *   GET  /aufnahmen/aktiv         laufende Aufnahmen
 *   GET  /aufnahmen/beendet       beendete Aufnahmen
 *   POST /aufnahmen/<id>/stopp    eine laufende Aufnahme beenden
 *   GET  /dateien                 die Dateien im Ordner
 *   GET  /dateien/<name>          eine Datei
 * Errors answer with {"fehler": text} and a 4xx/5xx status.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class AufnahmeServer(val ordner: File, port: Int = 0) {

    private class Lauf(
        val id: String,
        val channelName: String,
        val streamUrl: String,
        val datei: File,
        @Volatile var stopAt: Long?,
    ) {
        val startedAt = System.currentTimeMillis()
        @Volatile var teil = 1
        @Volatile var wartet = false
        @Volatile var gestoppt = false
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val laufend = ConcurrentHashMap<String, Lauf>()
    private val beendet = CopyOnWriteArrayList<JsonObject>()
    private val naechsteId = AtomicInteger(1)

    val adresse: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        ordner.mkdirs()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "aufnahme-server").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                bearbeite(ex)
            } catch (e: Exception) {
                antworte(ex, 500, fehler(e.message ?: e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun starten(): AufnahmeServer = apply { server.start() }

    fun stoppen() {
        laufend.values.forEach { it.gestoppt = true }
        server.stop(0)
    }

    private fun bearbeite(ex: HttpExchange) {
        val pfad = ex.requestURI.rawPath.trimEnd('/')
        val post = ex.requestMethod == "POST"
        when {
            post && pfad == "/aufnahmen" -> starte(ex)
            pfad == "/aufnahmen/aktiv" -> antworte(ex, 200, JsonArray(laufend.values.sortedBy { it.startedAt }.map(::aktivJson)))
            pfad == "/aufnahmen/beendet" -> antworte(ex, 200, JsonArray(beendet.toList()))
            post && pfad.startsWith("/aufnahmen/") && pfad.endsWith("/stopp") -> {
                val lauf = laufend[pfad.removePrefix("/aufnahmen/").removeSuffix("/stopp")]
                if (lauf == null) {
                    antworte(ex, 404, fehler("Keine laufende Aufnahme mit dieser Kennung"))
                } else {
                    lauf.gestoppt = true
                    antworte(ex, 200, aktivJson(lauf))
                }
            }
            pfad == "/dateien" -> antworte(ex, 200, JsonArray(dateien().map(::dateiJson)))
            pfad.startsWith("/dateien/") -> sendeDatei(ex, URLDecoder.decode(pfad.removePrefix("/dateien/"), "UTF-8"))
            else -> antworte(ex, 404, fehler("Unbekannter Pfad $pfad"))
        }
    }

    private fun starte(ex: HttpExchange) {
        val auftrag = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val kanal = auftrag["channelName"]?.jsonPrimitive?.content.orEmpty()
        val quelle = auftrag["streamUrl"]?.jsonPrimitive?.content.orEmpty()
        val stopAt = auftrag["stopAt"]?.jsonPrimitive?.long?.takeIf { it > 0 }
        if (kanal.isBlank() || quelle.isBlank()) return antworte(ex, 400, fehler("Sender oder Stream fehlt"))
        if (stopAt != null && stopAt <= System.currentTimeMillis()) {
            return antworte(ex, 400, fehler("Die Sendung ist schon vorbei"))
        }
        // Läuft derselbe Sender schon, wird diese Aufnahme bis zur neuen Endzeit verlängert.
        laufend.values.firstOrNull { it.channelName == kanal && it.streamUrl == quelle }?.let { lauf ->
            lauf.stopAt = if (stopAt == null || lauf.stopAt == null) null else maxOf(stopAt, lauf.stopAt!!)
            return antworte(ex, 200, JsonObject(aktivJson(lauf) + ("hinweis" to JsonPrimitive("verlängert"))))
        }
        // Erst der Stream, dann die Zusage: ein toter Stream ist ein Fehler des Auftrags.
        val eingang = try {
            oeffne(quelle)
        } catch (e: IOException) {
            return antworte(ex, 502, fehler("Stream nicht erreichbar: ${e.message}"))
        }
        val endung = quelle.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "ts")
            .takeIf { it.length in 2..4 } ?: "ts"
        val stempel = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss'Z'").withZone(ZoneOffset.UTC)
            .format(Instant.now())
        val name = kanal.replace(':', '_').replace('/', '_') + "_" + stempel + "." + endung
        val lauf = Lauf("r" + naechsteId.getAndIncrement(), kanal, quelle, File(ordner, name), stopAt)
        laufend[lauf.id] = lauf
        Thread({ nimmAuf(lauf, eingang) }, "aufnahme-${lauf.id}").apply { isDaemon = true }.start()
        antworte(ex, 200, aktivJson(lauf))
    }

    private fun oeffne(quelle: String): InputStream {
        val verbindung = URI(quelle).toURL().openConnection() as HttpURLConnection
        verbindung.connectTimeout = 5000
        verbindung.readTimeout = 5000
        val status = verbindung.responseCode
        if (status !in 200..299) {
            verbindung.disconnect()
            throw IOException("HTTP $status")
        }
        return verbindung.inputStream
    }

    /** Kopiert den Stream in die Datei bis zur Endzeit; ein Abriss davor öffnet einen neuen Teil. */
    private fun nimmAuf(lauf: Lauf, erster: InputStream) {
        var eingang: InputStream? = erster
        var ergebnis = "completed"
        var meldung: String? = null
        var fehlversuche = 0
        lauf.datei.outputStream().use { aus ->
            val puffer = ByteArray(64 * 1024)
            while (true) {
                if (lauf.gestoppt) { ergebnis = "stopped"; break }
                if (lauf.stopAt?.let { System.currentTimeMillis() >= it } == true) { ergebnis = "scheduled"; break }
                val quelle = eingang
                if (quelle == null) {
                    // Neu verbinden: eine Sekunde Pause, nach fünf Fehlversuchen in Folge aufgeben.
                    Thread.sleep(1000)
                    eingang = try {
                        oeffne(lauf.streamUrl).also { lauf.teil++; lauf.wartet = false; fehlversuche = 0 }
                    } catch (e: IOException) {
                        if (++fehlversuche >= 5) { ergebnis = "aborted"; meldung = "Verbindung verloren: ${e.message}"; break }
                        null
                    }
                    continue
                }
                val n = try { quelle.read(puffer) } catch (e: IOException) { -2 }
                if (n >= 0) {
                    aus.write(puffer, 0, n)
                    continue
                }
                quelle.close()
                // Ohne Endzeit ist das Ende des Streams das Ende der Aufnahme (ein Film).
                if (lauf.stopAt == null && n == -1) break
                eingang = null
                lauf.wartet = true
            }
        }
        eingang?.close()
        laufend.remove(lauf.id)
        val ende = System.currentTimeMillis()
        beendet += buildJsonObject {
            put("id", lauf.id)
            put("channelName", lauf.channelName)
            put("endedAt", iso(ende))
            put("wallSeconds", (ende - lauf.startedAt) / 1000.0)
            put("bytes", lauf.datei.length())
            put("outcome", ergebnis)
            put("message", meldung)
            put("lineUsed", null as String?)
            put("teile", lauf.teil)
        }
    }

    private fun aktivJson(lauf: Lauf): JsonObject = buildJsonObject {
        val jetzt = System.currentTimeMillis()
        val dauer = lauf.stopAt?.let { (it - lauf.startedAt) / 1000.0 }
        val fortschritt = (jetzt - lauf.startedAt) / 1000.0
        put("id", lauf.id)
        put("channelName", lauf.channelName)
        put("startedAt", iso(lauf.startedAt))
        put("stopAt", lauf.stopAt?.let(::iso))
        put("durationSeconds", dauer)
        put("progressSeconds", fortschritt)
        put("percent", dauer?.let { (fortschritt * 100 / it).toInt().coerceIn(0, 100) })
        put("teil", lauf.teil)
        put("wartet", lauf.wartet)
    }

    private fun dateien(): List<File> =
        ordner.listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }

    private fun dateiJson(datei: File): JsonObject = buildJsonObject {
        put("path", ordner.name + "/" + datei.name)
        put("folder", ordner.name)
        put("name", datei.name)
        put("sizeBytes", datei.length())
        put("modifiedAt", iso(datei.lastModified()))
        put("inProgress", laufend.values.any { it.datei == datei })
        put("url", "$adresse/dateien/" + URLEncoder.encode(datei.name, "UTF-8").replace("+", "%20"))
    }

    private fun sendeDatei(ex: HttpExchange, name: String) {
        val datei = File(ordner, name)
        if (name.contains('/') || !datei.isFile) return antworte(ex, 404, fehler("Keine Datei $name"))
        ex.sendResponseHeaders(200, datei.length())
        datei.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun iso(millis: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.MILLIS))

    private fun fehler(text: String) = buildJsonObject { put("fehler", text) }

    private fun antworte(ex: HttpExchange, status: Int, inhalt: JsonElement) {
        val bytes = inhalt.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
