/*
 * The stable key a channel is stored under in favourites, saved orders, pins and the launcher's
 * last channel: the provider's stream id, or the stream URL when the channel has none.
 */
package de.mireria.iptvplayer.data.model

val Channel.favoriteKey: String
    get() = streamId ?: streamUrl
