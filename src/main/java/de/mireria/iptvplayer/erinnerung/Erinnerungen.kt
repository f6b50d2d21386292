/*
 * Reminders for programmes: each stored reminder is an alarm at the programme's start that shows a
 * notification (ErinnerungsEmpfaenger). Alarms are lost on a reboot, an update or a force stop, so
 * the app sets all stored reminders anew at every start; reminders whose start has passed are
 * dropped from the store.
 */
package de.mireria.iptvplayer.erinnerung

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.mireria.iptvplayer.MainActivity
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Eine Erinnerung an eine Sendung, die um [startMs] auf [sender] beginnt. */
@Serializable
data class Erinnerung(val id: String, val startMs: Long, val titel: String, val sender: String)

object Erinnerungen {
    private const val DATEI = "erinnerungen.json"
    internal const val EXTRA_TITEL = "titel"
    internal const val EXTRA_SENDER = "sender"

    private fun datei(context: Context) = File(context.filesDir, DATEI)

    /** Stellt jede gespeicherte, noch kommende Erinnerung als Wecker; vergangene fallen weg. */
    fun allesNeuStellen(context: Context) {
        val f = datei(context)
        if (!f.exists()) return
        val jetzt = System.currentTimeMillis()
        val kommende = Json.decodeFromString<List<Erinnerung>>(f.readText()).filter { it.startMs > jetzt }
        f.writeText(Json.encodeToString(kommende))
        val wecker = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (e in kommende) {
            val ausloeser = PendingIntent.getBroadcast(
                context,
                e.id.hashCode(),
                Intent(context, ErinnerungsEmpfaenger::class.java)
                    .putExtra(EXTRA_TITEL, e.titel)
                    .putExtra(EXTRA_SENDER, e.sender),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            wecker.set(AlarmManager.RTC_WAKEUP, e.startMs, ausloeser)
        }
    }
}

/** Zeigt eine fällige Erinnerung als Benachrichtigung; ein Tipp darauf öffnet die App. */
class ErinnerungsEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val titel = intent.getStringExtra(Erinnerungen.EXTRA_TITEL).orEmpty()
        val sender = intent.getStringExtra(Erinnerungen.EXTRA_SENDER).orEmpty()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(KANAL, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH))
        val oeffnen = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        nm.notify(
            (titel + sender).hashCode(),
            Notification.Builder(context, KANAL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(titel)
                .setContentText("Beginnt jetzt auf $sender")
                .setContentIntent(oeffnen)
                .setAutoCancel(true)
                .build(),
        )
    }

    private companion object {
        const val KANAL = "erinnerungen"
    }
}
