/*
 * Launches the immersive cinema activity, passing the stream and display options as intent extras,
 * and joins or leaves a shared cinema room through CinemaRoomClient. start works on its own;
 * joinRoom and leaveRoom only delegate to the client.
 */
package de.mireria.iptvplayer

import android.content.Context
import android.content.Intent
import de.mireria.iptvplayer.data.net.CinemaRoomClient
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import de.mireria.iptvplayer.quest.ImmersiveActivity
import org.json.JSONException

object DeviceCinema {

    const val AVAILABLE = true

    /**
     * Startet den Kinoraum auf der Brille. URL, Bildlage, Kurve und
     * Sitzsicht werden als Extras mitgeschickt.
     */
    fun start(
        context: Context,
        streamUrl: String,
        layout: Stereo3dLayout,
        curved: Boolean = false,
        showSeat: Boolean = true
    ) {
        val intent = Intent(context, ImmersiveActivity::class.java).apply {
            // Android requires this flag when the caller passes a non-Activity context such as the
            // application context; without it, startActivity throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("de.mireria.iptvplayer.quest.STREAM_URL", streamUrl)
            // The layout is sent as its enum name, so the receiver must look it up by name, and
            // renaming a constant changes what it receives.
            putExtra("de.mireria.iptvplayer.quest.STEREO_LAYOUT", layout.name)
            putExtra("de.mireria.iptvplayer.quest.CINEMA_HALL", true)
            putExtra("de.mireria.iptvplayer.quest.CURVED", curved)
            putExtra("de.mireria.iptvplayer.quest.SHOW_SEAT", showSeat)
        }
        try { context.startActivity(intent) } catch (t: Throwable) {
            // Fehlschlag nur protokollieren, kein Absturz.
            android.util.Log.e("IptvCinema", "Kinoraum liess sich nicht starten", t)
        }
    }

    /**
     * Tritt mit Name und Raumcode einem Kinoraum am Server bei.
     */
    fun joinRoom(context: Context, name: String, code: String) {
        // Die Einstellung iptv.kinoraum lenkt Läufe und Tests auf den Raum-Server auf 127.0.0.1.
        val adresse = System.getProperty("iptv.kinoraum") ?: "wss://rooms.example/room"
        // A blank name or room code returns silently without connecting.
        if (adresse.isBlank() || name.isBlank() || code.isBlank()) return
        // Modell und Geräte-ID mitschicken; scheitert das Lesen der ID,
        // wird ein leerer Wert gemeldet.
        val model = android.os.Build.MODEL ?: ""
        // If reading ANDROID_ID throws, the result is null, and it is reported as an empty string.
        val geraet = try {
            android.provider.Settings.Secure.getString(
                context.contentResolver, android.provider.Settings.Secure.ANDROID_ID
            )
        } catch (_: Throwable) { null }
        // Arguments go in the order address, code, name, model, device ID.
        CinemaRoomClient.connect(adresse, code, name, model, geraet ?: "")
    }

    @Throws(JSONException::class)
    fun leaveRoom() = CinemaRoomClient.close()
}
