/*
 * Immutable value pairing a favorite list's index, storage key, name and count, which defaults to
 * zero.
 */
package de.mireria.iptvplayer.data.model

data class FavoriteListInfo(val index: Int, val storageKey: String, val name: String, val count: Int = 0)
