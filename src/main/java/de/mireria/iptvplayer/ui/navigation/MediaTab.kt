/*
 * Lists the three media categories, each tied to a fixed storage key string.
 */
package de.mireria.iptvplayer.ui.navigation

internal enum class MediaTab(
    val storageKey: String,
) {
    LIVE("live"),
    VOD("vod"),
    SERIES("series"),
}
