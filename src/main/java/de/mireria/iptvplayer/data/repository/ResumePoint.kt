/*
 * Where a film or episode was left (position and length, per stream URL), which titles count as
 * watched, and where a series' intro ends. Kept in the Preferences DataStore "wiedergabe".
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Gespeicherte Stelle eines Titels. */
data class ResumePoint(val positionMs: Long, val laengeMs: Long)

/**
 * Declared at top level so that the file "wiedergabe" has one DataStore per process, even when
 * several ResumeStore objects exist.
 */
private val Context.wiedergabeDataStore: DataStore<Preferences> by preferencesDataStore(name = "wiedergabe")

/**
 * Every key embeds the full stream URL or series id, so the same title under a different URL gets
 * separate entries.
 */
class ResumeStore(private val context: Context) {

    private fun positionKey(url: String) = longPreferencesKey("resume_pos_$url")
    private fun laengeKey(url: String) = longPreferencesKey("resume_len_$url")
    private fun vorspannKey(id: String) = longPreferencesKey("intro_end_$id")
    private val gesehenKey = stringSetPreferencesKey("watched")

    /**
     * This reads one snapshot. Without a stored position it returns null, even if a length exists,
     * and a missing length reads as 0.
     */
    suspend fun load(url: String): ResumePoint? {
        val p = context.wiedergabeDataStore.data.first()
        val pos = p[positionKey(url)] ?: return null
        return ResumePoint(pos, p[laengeKey(url)] ?: 0L)
    }

    suspend fun save(url: String, positionMs: Long, laengeMs: Long) {
        // Position and length are written in the same edit, so both land together.
        context.wiedergabeDataStore.edit {
            it[positionKey(url)] = positionMs
            it[laengeKey(url)] = laengeMs
        }
    }

    /** Schlüssel der gesehenen Titel. */
    val gesehen: Flow<Set<String>> = context.wiedergabeDataStore.data.map { it[gesehenKey] ?: emptySet() }

    suspend fun markWatched(contentKey: String) {
        // Marking a key that is already in the set changes nothing.
        context.wiedergabeDataStore.edit { it[gesehenKey] = (it[gesehenKey] ?: emptySet()) + contentKey }
    }

    suspend fun loadIntroSkip(seriesId: String): Long? = context.wiedergabeDataStore.data.first()[vorspannKey(seriesId)]

    suspend fun saveIntroSkip(seriesId: String, endeMs: Long) {
        context.wiedergabeDataStore.edit { it[vorspannKey(seriesId)] = endeMs }
    }

    /**
     * Removing an absent key leaves the store unchanged.
     */
    suspend fun clearIntroSkip(seriesId: String) {
        context.wiedergabeDataStore.edit { it.remove(vorspannKey(seriesId)) }
    }
}
