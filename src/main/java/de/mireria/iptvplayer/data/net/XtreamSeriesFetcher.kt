/*
 * Loads one series' detail (get_series_info) from the provider: its info block and the episodes
 * of every season, sorted by season and episode, as playable channels.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.net.XtreamApi.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reuses XtreamApi's request and URL building, so series requests and stream URLs follow the same
 * line and encoding rules as the other lists.
 */
object XtreamSeriesFetcher {

    /** null, wenn der Anbieter die Serie nicht kennt. */
    suspend fun fetchDetail(line: Line, seriesId: String): VodDetail? {
        // A reply that is not an object, or that has no info object, gives null.
        val antwort = XtreamApi.abfrage(line, "get_series_info", "series_id" to seriesId) as? JsonObject ?: return null
        val info = antwort["info"] as? JsonObject ?: return null
        // Season keys are parsed as numbers and sorted numerically, so "10" comes after "2".
        // Non-numeric keys are dropped, and a season whose value is not an array stays as an empty
        // season.
        val staffeln = (antwort["episodes"] as? JsonObject).orEmpty()
            .mapNotNull { (staffel, folgen) -> staffel.toIntOrNull()?.let { it to (folgen as? JsonArray).orEmpty() } }
            .sortedBy { it.first }
        // The series cover also serves as the logo of every episode.
        val cover = info.text("cover")?.ifBlank { null }
        val episoden = staffeln.flatMap { (staffel, folgen) ->
            folgen.map { it.jsonObject }.sortedBy { it.text("episode_num")?.toIntOrNull() ?: 0 }.map {
                val id = it.text("id") ?: ""
                val nummer = it.text("episode_num")?.toIntOrNull()
                Channel(
                    tvgId = null,
                    name = "S$staffel E${nummer ?: "?"} · ${it.text("title") ?: ""}",
                    logoUrl = cover,
                    groupTitle = "Staffel $staffel",
                    streamUrl = XtreamApi.streamUrl(line, "series", id, it.text("container_extension") ?: "mp4"),
                    channelNumber = nummer,
                    streamId = id,
                )
            }
        }
        return VodDetail(
            name = info.text("name") ?: "",
            plot = info.text("plot")?.ifBlank { null },
            coverUrl = cover,
            genre = info.text("genre")?.ifBlank { null },
            episoden = episoden,
        )
    }
}
