/*
 * Stores the lines (provider accesses) on the device, the id of the last used one, and per line
 * its favourites and further favourite lists, the visible categories and their order per media
 * tab, and per channel group the saved order and the pinned channels, in the Preferences
 * DataStore "lines". Lists are kept as JSON.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.mireria.iptvplayer.data.model.Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

private val Context.linesDataStore by preferencesDataStore(name = "lines")

class LineRepository(private val context: Context) {

    private val linesKey = stringPreferencesKey("lines")
    private val lastLineIdKey = stringPreferencesKey("last_line_id")

    private fun favoritenKey(lineId: String) = stringPreferencesKey("favorites_$lineId")
    private fun kategorienKey(lineId: String, tab: String) = stringPreferencesKey("categories_${lineId}_$tab")
    private fun orderKey(lineId: String, gruppe: String) = stringPreferencesKey("order_${lineId}_$gruppe")
    private fun pinnedKey(lineId: String, gruppe: String) = stringPreferencesKey("pinned_${lineId}_$gruppe")

    /** Die Lines und die Id der zuletzt benutzten, aus demselben Stand gelesen. */
    val lines: Flow<Pair<List<Line>, String>> = context.linesDataStore.data.map { p ->
        (p[linesKey]?.let { Json.decodeFromString<List<Line>>(it) } ?: emptyList()) to (p[lastLineIdKey] ?: "")
    }

    suspend fun addLine(line: Line) {
        context.linesDataStore.edit { p ->
            val alt = p[linesKey]?.let { Json.decodeFromString<List<Line>>(it) } ?: emptyList()
            p[linesKey] = Json.encodeToString(alt.filter { it.id != line.id } + line)
        }
    }

    suspend fun setLastLineId(id: String) {
        context.linesDataStore.edit { it[lastLineIdKey] = id }
    }

    fun favoriten(lineId: String): Flow<List<String>> = liste(favoritenKey(lineId))

    fun sichtbareKategorien(lineId: String, tab: String): Flow<List<String>> = liste(kategorienKey(lineId, tab))

    suspend fun setSichtbareKategorien(lineId: String, tab: String, namen: Collection<String>) =
        setzeListe(kategorienKey(lineId, tab), namen.toList())

    fun channelOrder(lineId: String, gruppe: String): Flow<List<String>> = liste(orderKey(lineId, gruppe))

    suspend fun setChannelOrder(lineId: String, gruppe: String, schluessel: List<String>) =
        setzeListe(orderKey(lineId, gruppe), schluessel)

    suspend fun setPinned(lineId: String, gruppe: String, schluessel: List<String>) =
        setzeListe(pinnedKey(lineId, gruppe), schluessel)

    /** Eine Favoritenliste unter ihrem Ablage-Schlüssel ("favorites" sind die Favoriten selbst). */
    fun favoritenListe(lineId: String, storageKey: String): Flow<List<String>> =
        liste(stringPreferencesKey("${storageKey}_$lineId"))

    /** Nimmt [schluessel] in die Liste auf, oder heraus, wenn er schon darin steht. */
    suspend fun favoritUmschalten(lineId: String, storageKey: String, schluessel: String) {
        val key = stringPreferencesKey("${storageKey}_$lineId")
        context.linesDataStore.edit { p ->
            val alt = p[key]?.let { Json.decodeFromString<List<String>>(it) } ?: emptyList()
            p[key] = Json.encodeToString(if (schluessel in alt) alt - schluessel else alt + schluessel)
        }
    }

    /** Die gespeicherte Reihenfolge der Kategorien eines Tabs. */
    fun kategorienReihenfolge(lineId: String, tab: String): Flow<List<String>> =
        liste(stringPreferencesKey("category_order_${lineId}_$tab"))

    suspend fun setKategorienReihenfolge(lineId: String, tab: String, namen: List<String>) =
        setzeListe(stringPreferencesKey("category_order_${lineId}_$tab"), namen)

    /** null, solange in der Gruppe nichts angeheftet wurde. */
    fun pinned(lineId: String, gruppe: String): Flow<List<String>?> =
        context.linesDataStore.data.map { p -> p[pinnedKey(lineId, gruppe)]?.let { Json.decodeFromString<List<String>>(it) } }

    private fun liste(key: Preferences.Key<String>): Flow<List<String>> =
        context.linesDataStore.data.map { p -> p[key]?.let { Json.decodeFromString<List<String>>(it) } ?: emptyList() }

    private suspend fun setzeListe(key: Preferences.Key<String>, werte: List<String>) {
        context.linesDataStore.edit { it[key] = Json.encodeToString(werte) }
    }
}
