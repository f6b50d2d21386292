/*
 * Persists user-interface and playback preferences in the Preferences DataStore reached through
 * context.uiSettingsDataStore, exposing each one as a Flow with a suspend setter. Every getter
 * maps the store's data stream and substitutes a default when the key is absent, so collectors
 * always receive a value, and it emits again on every change to the store, even to unrelated keys.
 * Setters write inside edit, and most clamp or normalize their input first. Keys for the extra
 * favorites lists and the sort modes are built at call time from an index or a media-type string.
 * The parental PIN and recovery code are stored only as SHA-256 hex digests and are checked by
 * hashing the candidate the same way.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Leichtgewichtige UI-Einstellungen (z. B. Skalierung der Zeilen-Vergroesserung).
 */
class UiSettingsRepository(private val context: Context) {

    private val rowFocusScaleKey = intPreferencesKey("row_focus_scale_percent")

    /** Skalierung der Zeilen-Vergroesserung in Prozent. */
    val rowFocusScalePercent: Flow<Int> =
        context.uiSettingsDataStore.data.map {
            it[rowFocusScaleKey] ?: DEFAULT_ROW_FOCUS_SCALE_PERCENT
        }

    /**
     * Clamps to MIN..MAX before storing, so 40 is saved as 25 and 0 as 1; the getter can therefore
     * only return a value outside that range if the key was written by other code.
     */
    suspend fun setRowFocusScalePercent(value: Int) {
        context.uiSettingsDataStore.edit {
            it[rowFocusScaleKey] = value.coerceIn(
                MIN_ROW_FOCUS_SCALE_PERCENT,
                MAX_ROW_FOCUS_SCALE_PERCENT
            )
        }
    }

    private val fokusFarbeKey = intPreferencesKey("focus_color")

    /** Index der waehlbaren Fokus-Farbe. */
    val fokusFarbe: Flow<Int> =
        context.uiSettingsDataStore.data.map { it[fokusFarbeKey] ?: 0 }

    /**
     * Negative indices are stored as 0; there is no upper bound, so callers must handle an index
     * past the end of their color list.
     */
    suspend fun setFokusFarbe(index: Int) {
        context.uiSettingsDataStore.edit { it[fokusFarbeKey] = index.coerceAtLeast(0) }
    }

    private val infoleisteFarbeKey = intPreferencesKey("info_bar_color")
    private val infoleisteVerlaufKey = stringPreferencesKey("info_bar_gradient")

    /** Index der Solid-Hintergrundfarbe der Info-Leiste. */
    val infoleisteFarbe: Flow<Int> =
        context.uiSettingsDataStore.data.map { it[infoleisteFarbeKey] ?: 1 }

    /** Name des Gradienten der Info-Leiste. */
    val infoleisteVerlauf: Flow<String> =
        context.uiSettingsDataStore.data.map { it[infoleisteVerlaufKey] ?: "" }

    /**
     * Unset, this setting reads as index 1, unlike the focus color, which defaults to 0.
     */
    suspend fun setInfoleisteFarbe(index: Int) {
        context.uiSettingsDataStore.edit { it[infoleisteFarbeKey] = index.coerceAtLeast(0) }
    }

    /**
     * Stored unchanged, so an empty string is persisted as-is and reads back the same as an unset
     * key.
     */
    suspend fun setInfoleisteVerlauf(name: String) {
        context.uiSettingsDataStore.edit { it[infoleisteVerlaufKey] = name }
    }

    /** Schluessel fuer den Namen einer weiteren Favoriten-Liste; Index 0 hat einen eigenen Schluessel. */
    private fun extraListNameKey(index: Int) =
        stringPreferencesKey(
            if (index == 0) "second_favorites_list_name" else "favorites_list_name_" + index
        )

    /** Freiwaehlbarer Anzeigename einer weiteren Favoriten-Kategorie. */
    fun extraFavoritesListName(index: Int): Flow<String> =
        context.uiSettingsDataStore.data.map {
            it[extraListNameKey(index)] ?: defaultExtraListName(index)
        }

    suspend fun setExtraFavoritesListName(index: Int, value: String) {
        context.uiSettingsDataStore.edit {
            // A blank name is not stored as blank but replaced with the default, so index 2 with "
            // " stores "Liste 3".
            it[extraListNameKey(index)] = value.ifBlank { defaultExtraListName(index) }
        }
    }

    /**
     * Unlike the name key, every index uses the same prefix, so index 0 maps to
     * "favorites_list_enabled_0"; lists start disabled.
     */
    private fun extraListEnabledKey(index: Int) =
        booleanPreferencesKey("favorites_list_enabled_" + index)

    fun extraFavoritesListEnabled(index: Int): Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[extraListEnabledKey(index)] ?: false }

    suspend fun setExtraFavoritesListEnabled(index: Int, enabled: Boolean) {
        context.uiSettingsDataStore.edit { it[extraListEnabledKey(index)] = enabled }
    }

    /** Sortiermodus je Medientyp. */
    private fun sortModeKey(mediaType: String) =
        stringPreferencesKey("sort_mode_" + mediaType)

    /**
     * The media-type string is used verbatim in the key, so different spellings of the same type
     * keep separate modes; unset modes read as "folder_extreme".
     */
    fun sortMode(mediaType: String): Flow<String> =
        context.uiSettingsDataStore.data.map { it[sortModeKey(mediaType)] ?: "folder_extreme" }

    suspend fun setSortMode(mediaType: String, value: String) {
        context.uiSettingsDataStore.edit { it[sortModeKey(mediaType)] = value }
    }

    private val parentalPinHashKey = stringPreferencesKey("parental_pin_hash")
    private val parentalRecoveryHashKey =
        stringPreferencesKey("parental_recovery_hash")

    /** SHA-256-Hash des Eltern-PINs. */
    val parentalPinHash: Flow<String?> =
        context.uiSettingsDataStore.data.map { it[parentalPinHashKey] }

    /**
     * Both digests are written in one edit, so the PIN and recovery hash are always replaced
     * together; the recovery code is hashed exactly as passed, without trimming or case folding.
     */
    suspend fun setParentalPin(pin: String, recoveryCode: String) {
        context.uiSettingsDataStore.edit {
            it[parentalPinHashKey] = hashPin(pin)
            it[parentalRecoveryHashKey] = hashPin(recoveryCode)
        }
    }

    /**
     * Reads only the current snapshot via first(); with no PIN stored the result is false rather
     * than a match.
     */
    suspend fun matchesParentalPin(input: String): Boolean =
        context.uiSettingsDataStore.data.map { it[parentalPinHashKey] }.first()
            ?.let { it == hashPin(input) } ?: false

    /**
     * Input is trimmed and upper-cased with Locale.ROOT before hashing, so " ab12 " is compared as
     * "AB12"; an absent recovery hash yields false.
     */
    suspend fun matchesRecoveryCode(input: String): Boolean =
        context.uiSettingsDataStore.data.map { it[parentalRecoveryHashKey] }.first()
            ?.let { it == hashPin(input.trim().uppercase(Locale.ROOT)) } ?: false

    /**
     * Removes both hashes in one edit, leaving parentalPinHash emitting null.
     */
    suspend fun clearParentalPin() {
        context.uiSettingsDataStore.edit {
            it.remove(parentalPinHashKey)
            it.remove(parentalRecoveryHashKey)
        }
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character string;
     * equal inputs always give equal strings, which the match functions rely on.
     */
    private fun hashPin(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Defaults to true when unset, as does intro detection; refresh-rate matching and tunneling
     * default to false.
     */
    private val fastZapKey = booleanPreferencesKey("fast_zap")

    /** Schnelles Umschalten (Fast Zap). */
    val fastZap: Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[fastZapKey] ?: true }

    suspend fun setFastZap(value: Boolean) {
        context.uiSettingsDataStore.edit { it[fastZapKey] = value }
    }

    /**
     * An empty string is the unset value; the package name is stored without validation.
     */
    private val externerPlayerKey = stringPreferencesKey("external_player_package")

    /** Paketname eines extern zu startenden Players. */
    val externerPlayer: Flow<String> =
        context.uiSettingsDataStore.data.map { it[externerPlayerKey] ?: "" }

    suspend fun setExternerPlayer(paket: String) {
        context.uiSettingsDataStore.edit { it[externerPlayerKey] = paket }
    }

    private val playerVolumePercentKey = intPreferencesKey("player_volume_percent")

    /** Letzte Player-Lautstaerke in Prozent. */
    val playerVolumePercent: Flow<Int> =
        context.uiSettingsDataStore.data.map {
            it[playerVolumePercentKey] ?: DEFAULT_PLAYER_VOLUME_PERCENT
        }

    /**
     * Clamped to 0..100, so 150 is stored as 100 and -5 as 0; unset reads as 100.
     */
    suspend fun setPlayerVolumePercent(value: Int) {
        context.uiSettingsDataStore.edit {
            it[playerVolumePercentKey] = value.coerceIn(0, 100)
        }
    }

    private val vorspannErkennungKey = booleanPreferencesKey("intro_detection")

    /** Erkennung des Vorspanns. */
    val vorspannErkennung: Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[vorspannErkennungKey] ?: true }

    suspend fun setVorspannErkennung(value: Boolean) {
        context.uiSettingsDataStore.edit { it[vorspannErkennungKey] = value }
    }

    internal val bildfrequenzAngleichenKey = booleanPreferencesKey("refresh_rate_match")

    /** Angleichen der Display-Bildfrequenz. */
    val bildfrequenzAngleichen: Flow<Boolean> =
        BildfrequenzAngleichenFlow(context.uiSettingsDataStore.data, this)

    suspend fun setBildfrequenzAngleichen(value: Boolean) {
        context.uiSettingsDataStore.edit { it[bildfrequenzAngleichenKey] = value }
    }

    internal val videoTunnelingKey = booleanPreferencesKey("video_tunneling")

    /** Video-Tunneling ("tunneled playback"). */
    val videoTunneling: Flow<Boolean> =
        VideoTunnelingFlow(context.uiSettingsDataStore.data, this)

    suspend fun setVideoTunneling(value: Boolean) {
        context.uiSettingsDataStore.edit { it[videoTunnelingKey] = value }
    }

    internal val tonVersatzMsKey = intPreferencesKey("ton_versatz_ms")

    /** Zusaetzlicher Ton-Versatz in Millisekunden. */
    val tonVersatzMs: Flow<Int> =
        TonVersatzMsFlow(context.uiSettingsDataStore.data, this)

    /**
     * Clamped to -500..500 ms, so 800 is stored as 500; unset reads as 0.
     */
    suspend fun setTonVersatzMs(value: Int) {
        context.uiSettingsDataStore.edit { it[tonVersatzMsKey] = value.coerceIn(-500, 500) }
    }

    internal val roomNameKey = stringPreferencesKey("cinema_room_name")
    internal val roomCodeKey = stringPreferencesKey("cinema_room_code")

    val roomName: Flow<String> =
        RoomNameFlow(context.uiSettingsDataStore.data, this)

    val roomCode: Flow<String> =
        flow { context.uiSettingsDataStore.data.collect(RoomCodeCollector(this, this@UiSettingsRepository)) }

    /**
     * Trimmed first, then cut to 40 characters, so surrounding spaces do not count toward the
     * limit.
     */
    suspend fun setRoomName(value: String) {
        context.uiSettingsDataStore.edit { it[roomNameKey] = value.trim().take(40) }
    }

    /**
     * Same trimming as the name, but capped at 64 characters.
     */
    suspend fun setRoomCode(value: String) {
        context.uiSettingsDataStore.edit { it[roomCodeKey] = value.trim().take(64) }
    }

    companion object {
        /** Voreingestellte Vergroesserung in Prozent. */
        const val DEFAULT_ROW_FOCUS_SCALE_PERCENT = 3
        const val MIN_ROW_FOCUS_SCALE_PERCENT = 1
        const val MAX_ROW_FOCUS_SCALE_PERCENT = 25

        const val DEFAULT_PLAYER_VOLUME_PERCENT = 100
        const val DEFAULT_SECOND_FAVORITES_LIST_NAME = "Bundesliga"

        /**
         * Shared by the name getter and setter so both fall back identically; index 0 gets the
         * fixed constant, others a 1-based label, e.g. index 1 gives "Liste 2".
         */
        fun defaultExtraListName(index: Int): String =
            if (index == 0) DEFAULT_SECOND_FAVORITES_LIST_NAME else "Liste ${index + 1}"
    }
}
