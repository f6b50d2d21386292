/*
 * Hands a channel to the 1&1 TV app: finds the installed app by its launcher name "1&1 TV",
 * starts it with the channel's identifier as extra "kennung", and lists the channels it carries.
 * Without the app installed there are no channels to offer.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import android.content.Intent
import de.mireria.iptvplayer.data.model.Channel

object EinsUndEinsTv {

    /** Sender der 1&1-TV-App; [kennung] ist auch der Schlüssel des Logos. */
    data class Sender(val kennung: String, val name: String)

    private const val APP_NAME = "1&1 TV"

    private val SENDER = listOf(
        Sender("daserste", "Das Erste"),
        Sender("zdf", "ZDF"),
        Sender("rtl", "RTL"),
        Sender("sat1", "Sat.1"),
        Sender("prosieben", "ProSieben"),
        Sender("vox", "VOX"),
        Sender("kabeleins", "Kabel Eins"),
        Sender("3sat", "3sat"),
        Sender("arte", "arte"),
    )

    /** Paket der installierten 1&1-TV-App, null ohne sie. */
    fun paket(context: Context): String? {
        val pm = context.packageManager
        val starter = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(starter, 0)
            .firstOrNull { it.loadLabel(pm).toString() == APP_NAME }?.activityInfo?.packageName
    }

    /** Die Sender, die sich direkt öffnen lassen; leer ohne installierte App. */
    fun sender(context: Context): List<Sender> = if (paket(context) != null) SENDER else emptyList()

    /** Logo je Sender aus der eigenen Kanalliste (gleicher Name, ein "HD" am Ende zählt nicht). */
    fun logos(kanaele: List<Channel>): Map<String, String> {
        fun ohneHd(name: String) = name.removeSuffix(" HD").trim().lowercase()
        return SENDER.mapNotNull { s ->
            kanaele.firstOrNull { ohneHd(it.name) == ohneHd(s.name) && it.logoUrl != null }?.let { s.kennung to it.logoUrl!! }
        }.toMap()
    }

    /** Öffnet [sender] in der 1&1-TV-App; false, wenn sie nicht installiert ist. */
    fun oeffnen(context: Context, sender: Sender): Boolean {
        val paket = paket(context) ?: return false
        val intent = context.packageManager.getLaunchIntentForPackage(paket) ?: return false
        context.startActivity(intent.putExtra("kennung", sender.kennung).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
