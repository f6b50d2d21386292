/*
 * Holds the fixed route strings that name each navigation destination, so every caller that
 * navigates or registers a screen refers to one shared spelling instead of retyping the literal.
 */
package de.mireria.iptvplayer.ui.navigation

/**
 * Every entry is a const val, so its string is inlined where used and can appear in when branches
 * and annotations.
 */
object Routes {
    /**
     * All values are distinct lowercase strings; a new route needs its own unique string,
     * otherwise two destinations could no longer be told apart.
     */
    const val MENU = "menu"
    const val ADD_LINE = "add_line"
    const val LINES = "lines"
    const val MEDIA_TYPE = "media_type"
    const val BROWSE = "browse"
    const val LIVE_CHANNELS = "live_channels"
    const val VOD_LIST = "vod_list"
    const val SERIES_LIST = "series_list"
    const val SERIES_DETAIL = "series_detail"
    const val PLAYER = "player"
    const val RECORDINGS = "recordings"
    const val SETTINGS = "settings"
    const val KINORAUM = "kinoraum"
    const val EINSUNDEINS = "einsundeins"
    const val PARENTAL_LOCK = "parental_lock"
    const val EXTRA_FAVORITES_EDIT = "extra_favorites_edit"
    const val MEDIA_FAVORITES_EDIT = "media_favorites_edit"
    const val FAVORITES_LISTS = "favorites_lists"
    const val FAVORITES_EDIT = "favorites_edit"
    const val EXTRA_FAVORITES_NAME = "extra_favorites_name"
    const val CHANNEL_ORDER = "channel_order"
    const val CATEGORY_ORDER = "category_order"
    const val DIAGNOSE = "diagnose"
    const val DARSTELLUNG = "darstellung"
    const val WIEDERGABE = "wiedergabe"
    const val DIAG_SPEICHER = "diag_speicher"
    const val DIAG_KEYS = "diag_keys"
    const val DIAG_ZAP_TIME = "diag_zap_time"
    const val DIAG_CRASH_LOG = "diag_crash_log"
    const val DIAG_FREEZE_LOG = "diag_freeze_log"
    const val DIAG_FEEDBACK = "diag_feedback"
    const val DIAG_PLAYBACK_ERRORS = "diag_playback_errors"
    const val ANLEITUNG_EXTERN = "anleitung_extern"
    const val LINE_ENTRY_SERVER = "line_entry_server"
    const val VERSION = "version"
}
