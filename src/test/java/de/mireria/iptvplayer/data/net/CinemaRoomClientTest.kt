/* Der Kinoraum-Client am Raum-Server: Platz vom Server, die anderen Zuschauer, Verlassen. */
package de.mireria.iptvplayer.data.net

import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.KinoraumServer

@RunWith(RobolectricTestRunner::class)
class CinemaRoomClientTest {
    private val server = KinoraumServer().starten()

    @After
    fun aufraeumen() {
        CinemaRoomClient.close()
        server.stoppen()
    }

    private fun warteBis(bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + 5000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            Thread.sleep(10)
        }
    }

    @Test
    fun beitretenGibtDenFreienPlatzUndDenNachbarn() {
        // Im Raum FILMABEND sitzt Jonas schon auf Platz 0.
        CinemaRoomClient.connect(server.adresse, "FILMABEND", "Mia", "Quest 3", "abc")
        warteBis { CinemaRoomClient.isConnected() }
        assertEquals(1, CinemaRoomClient.mySeat())
        assertEquals(listOf("Jonas" to "Das Erste HD"), CinemaRoomClient.others().map { it.name to it.watchingChannel })
        CinemaRoomClient.close()
        assertFalse(CinemaRoomClient.isConnected())
        assertEquals(emptyList<CinemaRoomClient.Zuschauer>(), CinemaRoomClient.others())
    }

    @Test
    fun andereKommenUndGehen() {
        CinemaRoomClient.connect(server.adresse, "ZWEI", "Mia", "Quest 3", "abc")
        warteBis { CinemaRoomClient.isConnected() }
        assertEquals(0, CinemaRoomClient.mySeat())
        val gast = object : WebSocketClient(URI(server.adresse)) {
            override fun onOpen(handshakedata: ServerHandshake) =
                send("""{"typ":"beitreten","code":"ZWEI","name":"Lea","modell":"Pixel","geraet":"x"}""")
            override fun onMessage(message: String) {}
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        gast.connectBlocking()
        warteBis { CinemaRoomClient.others().isNotEmpty() }
        assertEquals(listOf("Lea" to null), CinemaRoomClient.others().map { it.name to it.watchingChannel })
        gast.closeBlocking()
        warteBis { CinemaRoomClient.others().isEmpty() }
        assertEquals(0, CinemaRoomClient.mySeat())
    }
}
