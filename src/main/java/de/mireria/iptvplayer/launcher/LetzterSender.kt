/*
 * Remembers the channel last watched, for the launcher's "last channel" jump: line id, favourite
 * key and name of the last one, and per line the keys of the recently watched channels (newest
 * first, at most ZULETZT_MAX), in the app's shared preferences "letzter_sender".
 */
package de.mireria.iptvplayer.launcher

import android.content.Context

object LetzterSender {
    private const val ZULETZT_MAX = 20
    private const val TRENNER = "\n"

    private fun prefs(context: Context) = context.getSharedPreferences("letzter_sender", Context.MODE_PRIVATE)

    fun merken(context: Context, lineId: String, favoriteKey: String, channelName: String) {
        val zuletzt = listOf(favoriteKey) + (zuletzt(context, lineId) - favoriteKey)
        prefs(context).edit()
            .putString("line", lineId)
            .putString("schluessel", favoriteKey)
            .putString("name", channelName)
            .putString("zuletzt_$lineId", zuletzt.take(ZULETZT_MAX).joinToString(TRENNER))
            .apply()
    }

    /** Favoriten-Schlüssel des zuletzt gesehenen Senders, null wenn noch keiner. */
    fun schluessel(context: Context): String? = prefs(context).getString("schluessel", null)

    /** Zuletzt gesehene Sender einer Line, der neueste zuerst. */
    fun zuletzt(context: Context, lineId: String): List<String> =
        prefs(context).getString("zuletzt_$lineId", null)?.split(TRENNER)?.filter { it.isNotEmpty() } ?: emptyList()
}
