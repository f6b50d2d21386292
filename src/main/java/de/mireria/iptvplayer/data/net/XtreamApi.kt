/*
 * Client for the provider's Xtream-style API (player_api.php): login with the account state,
 * live channels, films and series with their category names, and the short EPG of one channel.
 * Each call is one HTTP GET on the IO dispatcher; the answers become the app's models, with stream
 * URLs of the form <host>/<live|movie|series>/<user>/<password>/<id>.<ext>.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Holds no state: every call builds its URL from the given Line. All requests go through abfrage,
 * liste and kategorien build on it, and each list call first loads the category names and then the
 * streams, so it makes two requests in a row.
 */
object XtreamApi {

    /** Der Anbieter hat Benutzer oder Passwort abgelehnt. */
    class Abgelehnt : Exception("Zugang verweigert")

    /** Kontostand laut Anbieter; ablauf in Epoch-Sekunden, null ohne Ablauf. */
    data class Konto(val status: String, val ablauf: Long?, val verbindungen: Int, val maxVerbindungen: Int)

    /** Meldet an; wirft [Abgelehnt], wenn der Anbieter den Zugang verweigert. */
    suspend fun anmelden(line: Line): Konto {
        /**
         * Without an action only username and password are sent. The .jsonObject call throws
         * IllegalArgumentException if the reply is not a JSON object.
         */
        val info = abfrage(line, null).jsonObject["user_info"]?.jsonObject
        /**
         * text() gives the primitive's content, so both the number 1 and the string "1" pass. A
         * missing user_info block or any other auth value raises Abgelehnt.
         */
        if (info == null || info.text("auth") != "1") throw Abgelehnt()
        return Konto(
            status = info.text("status") ?: "",
            ablauf = info.text("exp_date")?.toLongOrNull(),
            verbindungen = info.text("active_cons")?.toIntOrNull() ?: 0,
            maxVerbindungen = info.text("max_connections")?.toIntOrNull() ?: 0,
        )
    }

    /**
     * The category map must exist before the streams are mapped, because each stream looks its
     * group up in it.
     */
    suspend fun kanaele(line: Line): List<Channel> {
        val gruppen = kategorien(line, "get_live_categories")
        return liste(line, "get_live_streams").map {
            // A missing stream_id gives an empty id, so streamId is never null for these channels.
            val id = it.text("stream_id") ?: ""
            // A blank epg_channel_id or stream_icon becomes null. Only the text "1" turns
            // tv_archive on. A missing or unparsable archive duration counts as 0 days.
            Channel(
                tvgId = it.text("epg_channel_id")?.ifBlank { null },
                name = it.text("name") ?: "",
                logoUrl = it.text("stream_icon")?.ifBlank { null },
                groupTitle = gruppen[it.text("category_id")] ?: SONSTIGE,
                streamUrl = streamUrl(line, "live", id, "ts"),
                channelNumber = it.text("num")?.toIntOrNull(),
                streamId = id,
                tvArchive = it.text("tv_archive") == "1",
                tvArchiveDurationDays = it.text("tv_archive_duration")?.toIntOrNull() ?: 0,
            )
        }
    }

    /** Filme, die zuletzt beim Anbieter aufgenommenen zuerst. */
    suspend fun filme(line: Line): List<Channel> {
        val gruppen = kategorien(line, "get_vod_categories")
        // The added value is compared as a number, and missing or non-numeric values count as 0,
        // so those titles come last. For example, "1700000000" sorts before "1600000000". The sort
        // is stable, so equal values keep the provider's order.
        return liste(line, "get_vod_streams").sortedByDescending { it.text("added")?.toLongOrNull() ?: 0 }.map {
            // Films without a container_extension get the extension mp4.
            val id = it.text("stream_id") ?: ""
            Channel(
                tvgId = null,
                name = it.text("name") ?: "",
                logoUrl = it.text("stream_icon")?.ifBlank { null },
                groupTitle = gruppen[it.text("category_id")] ?: SONSTIGE,
                streamUrl = streamUrl(line, "movie", id, it.text("container_extension") ?: "mp4"),
                channelNumber = it.text("num")?.toIntOrNull(),
                streamId = id,
            )
        }
    }

    /** Serien, die zuletzt geänderten zuerst. */
    suspend fun serien(line: Line): List<SeriesItem> {
        val gruppen = kategorien(line, "get_series_categories")
        // This uses the same ordering rule as for films, but by last_modified.
        return liste(line, "get_series").sortedByDescending { it.text("last_modified")?.toLongOrNull() ?: 0 }.map {
            SeriesItem(
                seriesId = it.text("series_id") ?: "",
                name = it.text("name") ?: "",
                coverUrl = it.text("cover")?.ifBlank { null },
                groupTitle = gruppen[it.text("category_id")] ?: SONSTIGE,
                plot = it.text("plot")?.ifBlank { null },
            )
        }
    }

    /** Laufende und folgende Sendungen eines Senders; Zeiten in Epoch-Millisekunden. */
    suspend fun kurzEpg(line: Line, channel: Channel): List<EpgProgram> {
        // A channel without a streamId makes no request and has no EPG.
        val id = channel.streamId ?: return emptyList()
        val antwort = abfrage(line, "get_short_epg", "stream_id" to id).jsonObject
        // A missing or non-array epg_listings gives an empty list. An entry without a numeric
        // start or stop timestamp is dropped. Seconds become milliseconds, so "1700000000" becomes
        // 1700000000000.
        return (antwort["epg_listings"] as? JsonArray).orEmpty().map { it.jsonObject }.mapNotNull {
            // The channelId comes from the listing's channel_id, else the channel's tvgId, else
            // its stream id.
            EpgProgram(
                channelId = it.text("channel_id") ?: channel.tvgId ?: id,
                title = it.text("title") ?: "",
                start = (it.text("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000,
                stop = (it.text("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000,
            )
        }
    }

    /**
     * User and password are form-encoded, so "a b" becomes "a+b" and "p&w" becomes "p%26w". The id
     * and the extension are inserted as given.
     */
    fun streamUrl(line: Line, art: String, id: String, endung: String): String =
        "${basis(line)}/$art/${kodiert(line.username)}/${kodiert(line.password)}/$id.$endung"

    /**
     * This is internal so that XtreamSeriesFetcher can reuse it. Parameters go out in the order
     * username, password, action (if any), then the extras, and every value is encoded.
     */
    internal suspend fun abfrage(line: Line, action: String?, vararg weitere: Pair<String, String>): JsonElement =
        withContext(Dispatchers.IO) {
            val parameter = listOf("username" to line.username, "password" to line.password) +
                listOfNotNull(action?.let { "action" to it }) + weitere
            val url = "${basis(line)}/player_api.php?" +
                parameter.joinToString("&") { (k, v) -> "$k=${kodiert(v)}" }
            val verbindung = URL(url).openConnection() as HttpURLConnection
            verbindung.connectTimeout = 15_000
            verbindung.readTimeout = 20_000
            try {
                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // throws an IOException.
                if (verbindung.responseCode != 200) throw IOException("Anbieter antwortet ${verbindung.responseCode}")
                // A body that is not JSON makes the parser throw a SerializationException.
                Json.parseToJsonElement(verbindung.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // The connection is closed in finally, so it is also released when the status
                // check or the parsing throws.
                verbindung.disconnect()
            }
        }

    /**
     * Category ids may be null when category_id is missing. With duplicate ids, the last name
     * wins. A missing name maps to SONSTIGE.
     */
    private suspend fun kategorien(line: Line, action: String): Map<String?, String> =
        liste(line, action).associate { it.text("category_id") to (it.text("category_name") ?: SONSTIGE) }

    /**
     * A reply that is not an array, such as an error object, yields an empty list. Elements that
     * are not objects throw.
     */
    private suspend fun liste(line: Line, action: String): List<JsonObject> =
        (abfrage(line, action) as? JsonArray).orEmpty().map { it.jsonObject }

    /** Host wie eingegeben; ohne Schema gilt http. */
    private fun basis(line: Line): String {
        val host = line.host.trim().trimEnd('/')
        return if ("://" in host) host else "http://$host"
    }

    private fun kodiert(text: String) = URLEncoder.encode(text, "UTF-8")

    /**
     * Strings, numbers and booleans come back as their text. JSON null, arrays, objects and absent
     * fields give null.
     */
    internal fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * This is the group name for items whose category is unknown or unnamed.
     */
    private const val SONSTIGE = "Sonstige"
}
