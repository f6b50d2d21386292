/*
 * Client for the shared cinema room (a WebSocket server). connect joins room <code> as <name>
 * with the device model and id; the server answers with the seat it gives (0 or 1) and the other
 * viewers, and sends that again whenever the room changes. The state is read every frame by the
 * cinema's render tick, so it is kept in volatile fields holding immutable values.
 */
package de.mireria.iptvplayer.data.net

import android.util.Log
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

object CinemaRoomClient {

    /** Ein anderer Zuschauer im Raum; watchingChannel ist null, solange er nichts meldet. */
    data class Zuschauer(val id: String, val name: String, val watchingChannel: String?)

    @Volatile private var verbindung: WebSocketClient? = null
    // null, bis der Raum einen Platz vergeben hat.
    @Volatile private var platz: Int? = null
    @Volatile private var andere: List<Zuschauer> = emptyList()

    fun isConnected(): Boolean = platz != null && verbindung?.isOpen == true

    fun mySeat(): Int = platz ?: 0

    fun others(): List<Zuschauer> = andere

    /** Tritt dem Raum bei; eine bestehende Verbindung wird vorher getrennt. */
    fun connect(url: String, code: String, name: String, model: String, deviceId: String) {
        verbindung?.close()
        vergessen()
        val anmeldung = JSONObject()
            .put("typ", "beitreten").put("code", code).put("name", name)
            .put("modell", model).put("geraet", deviceId)
        val neu = object : WebSocketClient(URI(url)) {
            override fun onOpen(handshake: ServerHandshake) = send(anmeldung.toString())

            override fun onMessage(message: String) {
                if (verbindung !== this) return
                try {
                    val raum = JSONObject(message)
                    val liste = raum.getJSONArray("andere")
                    andere = (0 until liste.length()).map { i ->
                        val z = liste.getJSONObject(i)
                        Zuschauer(z.getString("id"), z.getString("name"), if (z.isNull("kanal")) null else z.getString("kanal"))
                    }
                    platz = raum.getInt("platz")
                } catch (e: JSONException) {
                    Log.w("IptvKinoraum", "Unlesbare Raum-Nachricht: $message", e)
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.i("IptvKinoraum", "Kinoraum getrennt ($code ${reason.orEmpty()})")
                if (verbindung === this) vergessen()
            }

            override fun onError(ex: Exception) {
                Log.w("IptvKinoraum", "Kinoraum-Verbindung gestört", ex)
            }
        }
        verbindung = neu
        neu.connect()
    }

    /** Meldet sich ab und trennt; ohne Verbindung geschieht nichts. */
    @Throws(JSONException::class)
    fun close() {
        val alt = verbindung ?: return
        vergessen()
        // Der Raum kann zwischen Prüfen und Senden schließen; dann braucht es keine Abmeldung mehr.
        try {
            alt.send(JSONObject().put("typ", "verlassen").toString())
        } catch (e: WebsocketNotConnectedException) {
            Log.i("IptvKinoraum", "Kinoraum schon getrennt")
        }
        alt.close()
    }

    private fun vergessen() {
        verbindung = null
        platz = null
        andere = emptyList()
    }
}
