/*
 * Lists installed video players other than this app, picks a preferred one, builds the launch
 * intent for it and reads back the position it reports. ersteWahl and nameVon both call
 * verfuegbare, which queries the package manager anew each time. intent asks for a result with
 * return_result, and stelleAusErgebnis parses the intent that comes back when the player finishes.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Abspielen mit einem anderen Player als dem eigenen: einfacher VIEW-Intent
 * auf die Original-URL.
 *
 * Ergebnis: Player, die beim Beenden ihre Endposition per
 * "position"/"extra_position" im Ergebnis-Intent zurueckliefern, werden
 * ueber stelleAusErgebnis ausgewertet.
 */
object ExternerPlayer {

    data class App(val paket: String, val name: String)

    /**
     * Insertion order sets the preference used by ersteWahl, and these names replace the system
     * labels.
     */
    private val BEKANNT = mapOf(
        "org.videolan.vlc" to "VLC",
        "com.mxtech.videoplayer.ad" to "MX Player",
        "com.mxtech.videoplayer.pro" to "MX Player Pro",
        "is.xyz.mpv" to "mpv",
        "com.brouken.player" to "Just Player",
    )

    private fun suchIntent() = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("http://example.invalid/film.mkv"), "video/*")

    /** Installierte Player, die Video-VIEW-Intents verarbeiten — ohne die eigene App. */
    fun verfuegbare(context: Context): List<App> {
        val pm = context.packageManager
        /**
         * From API 33 the ResolveInfoFlags overload is used; older versions use the int-flag
         * overload.
         */
        val treffer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(suchIntent(), PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(suchIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        }
        /**
         * Package names are deduplicated because one app can offer several matching activities. If
         * the label lookup throws, the package name is used as the name.
         */
        return treffer
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
            .filter { it != context.packageName }
            .map { paket -> App(paket, BEKANNT[paket] ?: runCatching { pm.getApplicationLabel(pm.getApplicationInfo(paket, 0)).toString() }.getOrDefault(paket)) }
            .sortedBy { it.name.lowercase() }
    }

    /** Bevorzugtes Ziel in der Reihenfolge von BEKANNT (VLC > MX > MX Pro > mpv > Just Player), sonst irgendeiner. */
    fun ersteWahl(context: Context): App? {
        val alle = verfuegbare(context)
        // mapOf keeps insertion order, so with mpv and VLC both installed VLC is returned. If no
        // known player is installed, the first entry of the name-sorted list is returned, or null
        // if the list is empty.
        return BEKANNT.keys.firstNotNullOfOrNull { paket -> alle.find { it.paket == paket } } ?: alle.firstOrNull()
    }

    /**
     * Returns null if the package is not installed or does not handle the video query.
     */
    fun nameVon(context: Context, paket: String): String? =
        verfuegbare(context).find { it.paket == paket }?.name

    /** VIEW-Intent, explizit an das Paket adressiert; Startposition nur wenn positiv. */
    fun intent(paket: String, url: String, titel: String, positionMs: Long) = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(url), "video/*")
        .setPackage(paket)
        .putExtra("title", titel)
        .apply { if (positionMs > 0) putExtra("position", positionMs) }
        .putExtra("return_result", true)

    /** Position/Gesamtdauer aus dem Rueckgabe-Intent; null ohne positive Position. */
    fun stelleAusErgebnis(data: Intent?): Pair<Long, Long>? {
        val extras = data?.extras ?: return null
        // extra_position takes priority over position, and the same rule applies to duration
        // below. If no position key is present, the result is null.
        val pos = when {
            extras.containsKey("extra_position") -> extras.getLong("extra_position")
            extras.containsKey("position") -> extras.getInt("position").toLong()
            else -> return null
        }
        val dauer = when {
            extras.containsKey("extra_duration") -> extras.getLong("extra_duration")
            extras.containsKey("duration") -> extras.getInt("duration").toLong()
            else -> 0L
        }
        // A missing duration gives 0. A position of 0 gives null even when a duration is present.
        return if (pos > 0) pos to dauer else null
    }
}
