/*
 * Der Kinoraum auf dem Engine-Stand-in: Start aus DeviceCinema, Platzieren im Saal und im Zimmer,
 * Bild auf der Leinwand, die Controller-Knöpfe, ein neuer Start im offenen Saal und der geteilte
 * Kinoraum mit Platz und Nachbarschild, dessen Zuschauer kommen und gehen, und der nach einem
 * Neustart wieder betreten wird.
 */
package de.mireria.iptvplayer.quest

import android.app.Application
import android.app.HorizonSystemServices
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneEngine
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.vr.HeadsetControllers
import de.mireria.iptvplayer.DeviceCinema
import de.mireria.iptvplayer.IptvPlayerApp
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.data.net.CinemaRoomClient
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import de.mireria.iptvplayer.util.BackKeyEvents
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.servers.KinoraumServer
import stubs.servers.XtreamAnbieter

/**
 * Tests ImmersiveActivity, the cinema, under Robolectric with a paused Choreographer. Tests start
 * it through DeviceCinema.start or with a direct Intent, set the viewer pose through
 * SceneEngine.viewerPose, hold buttons on HeadsetControllers and advance frames with bilder().
 * Helpers find panels by registration id with a Query, read their Transform and Scale, the seat
 * meshes and the TextViews of a panel's root view, and read the private ExoPlayer by reflection. A
 * class-wide XtreamAnbieter serves the streams. The room tests start a KinoraumServer and connect
 * CinemaRoomClient, and afterwards they clear the saved name, code and property, because these
 * stay in the process. Back events are counted by a collector on BackKeyEvents.
 */
@RunWith(RobolectricTestRunner::class)
class KinoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null until a test builds the activity, so aufraeumen only tears one down if it exists.
     */
    private var kino: ActivityController<ImmersiveActivity>? = null
    private val aktivitaet get() = kino!!.get()
    /**
     * With Unconfined, the collector runs on the emitting thread, so zurueck is already updated
     * when an assertion reads it right after a press.
     */
    private val sammler = CoroutineScope(Dispatchers.Unconfined)
    /**
     * The number of back events collected during the current test.
     */
    private var zurueck = 0

    @Before
    fun vorbereiten() {
        HorizonSystemServices.register()
        // SceneEngine and the controllers are shared across tests, so they are cleared before each
        // one.
        SceneEngine.reset()
        HeadsetControllers.left.buttons = 0
        HeadsetControllers.right.buttons = 0
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(11))
        // Started per test and cancelled in aufraeumen, so counts do not carry over between tests.
        sammler.launch { BackKeyEvents.events.collect { zurueck++ } }
    }

    @After
    fun aufraeumen() {
        sammler.cancel()
        kino?.pause()?.stop()?.destroy()
        // Closes the room client so that no connection reaches the next test.
        CinemaRoomClient.close()
    }

    /**
     * A stream URL on the class-wide provider server. The tests use streams 101 and 102.
     */
    private fun strom(id: Int) = "${anbieter.adresse}/live/demo/geheim/$id.ts"

    /** Öffnet den Saal wie der Player über DeviceCinema.start. */
    private fun saalOeffnen(url: String = strom(101)) {
        DeviceCinema.start(app, url, Stereo3dLayout.SideBySide)
        // Under Robolectric the started Intent is only recorded. Building the activity from it
        // passes on the extras that DeviceCinema set.
        val auftrag = shadowOf(app).nextStartedActivity
        assertEquals(ImmersiveActivity::class.java.name, auftrag.component!!.className)
        kino = Robolectric.buildActivity(ImmersiveActivity::class.java, auftrag).setup()
    }

    /**
     * Each 11 ms idle runs one frame at the delay set in vorbereiten.
     */
    private fun bilder(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11)) }

    /**
     * Sets the viewer's yaw in degrees about the y axis at the given eye height.
     */
    private fun blick(gier: Float, augenhoehe: Float = 1.6f) {
        SceneEngine.viewerPose = Pose(Vector3(0f, augenhoehe, 0f), Quaternion(0f, gier, 0f))
    }

    /**
     * Holds the button for bilderLang frames and then releases it for two frames, so actions that
     * fire on release also run.
     */
    private fun druecke(hand: HeadsetControllers.Hand, knopf: Int, bilderLang: Int = 2) {
        hand.buttons = knopf
        bilder(bilderLang)
        hand.buttons = 0
        bilder(2)
    }

    /**
     * Returns the first panel entity with this registration id, or null if there is none. Tests
     * use the null to check that a panel is absent.
     */
    private fun panel(id: Int): Entity? =
        Query.where { has(Panel.id) }.eval().firstOrNull { it.getComponent<Panel>().panelRegistrationId == id }

    private fun lage(e: Entity?): Vector3 = e!!.getComponent<Transform>().transform.t

    private fun groesse(e: Entity?): Float = e!!.getComponent<Scale>().scale.x

    /**
     * Seats are recognised by their mesh URI, and their positions come back in query order.
     */
    private fun sessel(): List<Vector3> =
        Query.where { has(Mesh.id) }.eval().filter { it.getComponent<Mesh>().mesh.toString() == "apk:///cinema_seat.glb" }
            .map { lage(it) }.toList()

    /**
     * Returns the seat_name and seat_watching texts of the panel's view. It fails if the panel is
     * absent or is not a PanelSceneObject.
     */
    private fun schild(id: Int): List<String> {
        val panel = aktivitaet.systemManager.findSystem<SceneObjectSystem>().getSceneObject(panel(id)!!)!!.get()
        val wurzel = (panel as PanelSceneObject).getRootView()!!
        return listOf(R.id.seat_name, R.id.seat_watching).map { wurzel.findViewById<TextView>(it)!!.text.toString() }
    }

    /**
     * Reads the private player field by reflection, and it returns null when no player exists.
     */
    private fun spieler(): ExoPlayer? =
        ImmersiveActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(aktivitaet) as ExoPlayer?

    private fun warte(bedingung: () -> Boolean) {
        // Polls for up to 20 s of wall-clock time. Each round runs five frames and sleeps 5 ms so
        // that work on other threads can go on, and a timeout throws IllegalStateException.
        val ende = System.currentTimeMillis() + 20_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Zeit abgelaufen" }
            bilder(5)
            Thread.sleep(5)
        }
    }

    private fun assertNahe(erwartet: Vector3, ist: Vector3) = assertEquals(0f, (erwartet - ist).length(), 1e-3f)

    /** Öffnet den Saal und lässt ihn sich platzieren. */
    private fun saalPlatziert() {
        saalOeffnen()
        // 25 frames are enough for placement, after which the hint panel exists.
        bilder(25)
        assertNotNull(panel(R.id.hint_panel))
    }

    @Test
    fun saalWartetAufTrackingUndRuhigenBlickUndSpielt() {
        // An eye height of 0.1 m is treated here as not yet tracked, so no placement may happen.
        blick(0f, augenhoehe = 0.1f)
        saalOeffnen()
        // The hall runs without passthrough, unlike the room mode below.
        assertFalse(SceneEngine.passthrough)
        bilder(30)
        assertNull(panel(R.id.hint_panel))
        // Die Leinwand steht schon; der 2D-Teil startet MainActivity in seinem Panel.
        assertNotNull(panel(R.id.video_panel))
        assertEquals(MainActivity::class.java.name, shadowOf(aktivitaet).nextStartedActivity.component!!.className)
        // Gültiges Tracking, aber der Kopf wackelt um 2°: noch kein Festpinnen.
        repeat(20) { blick(if (it % 2 == 0) 2f else 0f); bilder(1) }
        assertNull(panel(R.id.hint_panel))
        // After 20 frames with a steady gaze, the hall is placed.
        bilder(20)
        // Leinwand 4,5 m voraus, 0,6 m hoch, mittig zwischen eigenem Platz 0 und dem Nachbarn.
        assertNahe(Vector3(0.5f, 2.2f, 4.5f), lage(panel(R.id.video_panel)))
        // 3.2 is the base size that grip scaling in knoepfeImSaal halves to 1.6 and doubles to
        // 6.4.
        assertEquals(3.2f, groesse(panel(R.id.video_panel)), 1e-4f)
        // Your own seat is at the origin and the neighbour is 1 m towards +x.
        assertEquals(listOf(Vector3(0f, 0f, 0f), Vector3(1f, 0f, 0f)), sessel())
        assertEquals(listOf("A = Saal vor den Blick · X verlassen", "Griff + rechter Stick: Bild groesser/kleiner · B kurz: zurueck"), schild(R.id.hint_panel))
        // Without a room connection the seat sign shows a free seat.
        assertEquals(listOf("Platz frei", "nicht im Raum angemeldet"), schild(R.id.seat_panel))

        // Der Ton des Senders ist 2 s lang: READY oder schon ENDED heißt, er hat gespielt.
        warte { spieler()?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        assertEquals(strom(101), spieler()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(spieler()!!.playWhenReady)

        // Neuer Start im offenen Saal: gleiche Leinwand, anderer Sender.
        val erster = spieler()
        val leinwand = panel(R.id.video_panel)
        // A new intent that only changes the URL keeps the same player and switches its media.
        kino!!.newIntent(Intent(aktivitaet.intent).putExtra(ImmersiveActivity.EXTRA_STREAM_URL, strom(102)))
        assertEquals(erster, spieler())
        assertEquals(strom(102), spieler()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Anderer 3D-Aufbau: die Leinwand wird an derselben Stelle neu angelegt, mit neuem Player.
        kino!!.newIntent(Intent(aktivitaet.intent).putExtra(ImmersiveActivity.EXTRA_STEREO_LAYOUT, "OverUnder"))
        bilder(3)
        // A new layout replaces the screen entity.
        assertNotEquals(leinwand, panel(R.id.video_panel))
        assertNahe(Vector3(0.5f, 2.2f, 4.5f), lage(panel(R.id.video_panel)))
        assertNotEquals(erster, spieler())
        assertEquals(strom(102), spieler()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun zimmerStehtSofortUndGriffMitStickBleibtInDenGrenzen() {
        // Started directly, without DeviceCinema, so only the stream URL extra is set. In this
        // mode passthrough is on and there is neither a hint panel nor seats.
        val auftrag = Intent(app, ImmersiveActivity::class.java).putExtra(ImmersiveActivity.EXTRA_STREAM_URL, strom(101))
        kino = Robolectric.buildActivity(ImmersiveActivity::class.java, auftrag).setup()
        bilder(2)
        assertTrue(SceneEngine.passthrough)
        assertNull(panel(R.id.hint_panel))
        assertTrue(sessel().isEmpty())
        // The screen sits 0.1 m above the 1.6 m eye and 2.2 m ahead.
        assertNahe(Vector3(0f, 1.7f, 2.2f), lage(panel(R.id.video_panel)))
        // Die Größe folgt dem Abstand vom Auge (2,2 m heißt einfach).
        val abstand = Vector3(0f, 0.1f, 2.2f).length()
        // Worked example: the distance is √(0.01 + 4.84) ≈ 2.2023 m, so the size is about 1.0010.
        assertEquals(abstand / 2.2f, groesse(panel(R.id.video_panel)), 1e-4f)
        // Griff + Stick rechts vergrößert bis zum Fünffachen.
        HeadsetControllers.right.buttons = ButtonBits.ButtonSqueezeR or ButtonBits.ButtonThumbRR
        // 300 frames of grip plus stick right reach the 5× cap, about 5.005.
        bilder(300)
        assertEquals(5f * abstand / 2.2f, groesse(panel(R.id.video_panel)), 1e-4f)
        // Griff + Stick hoch schiebt bis 15 m weg; die Größe wächst mit, aber höchstens auf 25.
        HeadsetControllers.right.buttons = ButtonBits.ButtonSqueezeR or ButtonBits.ButtonThumbRU
        bilder(250)
        // Worked example: the screen moves along the line from the eye to 15 m, which is 15 /
        // 2.2023 ≈ 6.811 times the offset, giving about (0, 2.281, 14.985). The size would grow in
        // proportion to about 34, so it stops at 25.
        assertNahe(Vector3(0f, 1.6f, 0f) + Vector3(0f, 0.1f, 2.2f) * (15f / abstand), lage(panel(R.id.video_panel)))
        assertEquals(25f, groesse(panel(R.id.video_panel)), 1e-4f)
        // Ohne Griff tut der rechte Stick nichts.
        HeadsetControllers.right.buttons = ButtonBits.ButtonThumbRL
        bilder(20)
        assertEquals(25f, groesse(panel(R.id.video_panel)), 1e-4f)
        // Anderer 3D-Aufbau: die neue Leinwand steht, wo die verschobene alte stand.
        HeadsetControllers.right.buttons = 0
        // The position after the push, which the replacement screen must keep.
        val vorher = lage(panel(R.id.video_panel))
        kino!!.newIntent(Intent(aktivitaet.intent).putExtra(ImmersiveActivity.EXTRA_STEREO_LAYOUT, "OverUnder"))
        bilder(3)
        assertNahe(vorher, lage(panel(R.id.video_panel)))
    }

    @Test
    fun knoepfeImSaal() {
        saalPlatziert()
        // A richtet den Saal auf den neuen Blick aus (nach +x).
        blick(90f)
        druecke(HeadsetControllers.right, ButtonBits.ButtonA)
        // After turning to 90° yaw, the screen sits 4.5 m along +x and halfway to the neighbour at
        // −0.5 in z.
        assertNahe(Vector3(4.5f, 1.6f, -0.5f), lage(panel(R.id.video_panel)))
        // The neighbour's seat turned with the view from +x to −z.
        assertEquals(listOf(Vector3(0f, 0f, 0f), Vector3(0f, 0f, -1f)), sessel())
        // Griff + Stick hoch/runter: 0,5- bis 2-fach, also 1,6 bis 6,4.
        HeadsetControllers.right.buttons = ButtonBits.ButtonSqueezeR or ButtonBits.ButtonThumbRU
        bilder(100)
        // 100 frames with the stick up reach the 2× limit of 6.4.
        assertEquals(6.4f, groesse(panel(R.id.video_panel)), 1e-4f)
        HeadsetControllers.right.buttons = ButtonBits.ButtonSqueezeR or ButtonBits.ButtonThumbRD
        bilder(150)
        // 150 frames with the stick down reach the 0.5× limit of 1.6.
        assertEquals(1.6f, groesse(panel(R.id.video_panel)), 1e-4f)
        HeadsetControllers.right.buttons = 0
        bilder(2)
        // X fragt, B heißt Nein und ist kein Zurück; X fragt wieder, A heißt Ja.
        druecke(HeadsetControllers.left, ButtonBits.ButtonX)
        // The exit panel shows the question and the key legend.
        assertEquals(listOf("Raum verlassen?", "A = Ja · B = Nein · X = Abbrechen"), schild(R.id.exit_panel))
        druecke(HeadsetControllers.right, ButtonBits.ButtonB)
        assertNull(panel(R.id.exit_panel))
        // Answering No with B sends no back event.
        assertEquals(0, zurueck)
        assertFalse(aktivitaet.isFinishing)
        druecke(HeadsetControllers.left, ButtonBits.ButtonX)
        assertNotNull(panel(R.id.exit_panel))
        druecke(HeadsetControllers.right, ButtonBits.ButtonA)
        // A on the open dialog confirms and finishes the activity.
        assertTrue(aktivitaet.isFinishing)
    }

    @Test
    fun bKurzIstZurueckBLangVerlaesst() {
        saalPlatziert()
        // Held for 10 frames and then released, this counts as a short press, which sends one back
        // event.
        druecke(HeadsetControllers.right, ButtonBits.ButtonB, bilderLang = 10)
        assertEquals(1, zurueck)
        assertFalse(aktivitaet.isFinishing)
        // Die Zurück-Taste des Systems geht denselben Weg.
        aktivitaet.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(2, zurueck)
        HeadsetControllers.right.buttons = ButtonBits.ButtonB
        bilder(70)
        // After 70 frames (770 ms) of holding, the long press has not triggered yet.
        assertFalse(aktivitaet.isFinishing)
        bilder(5)
        // By 75 frames (825 ms) it has, and the activity finishes.
        assertTrue(aktivitaet.isFinishing)
        HeadsetControllers.right.buttons = 0
        bilder(2)
        // Releasing after a long press sends no further back event.
        assertEquals(2, zurueck)
    }

    @Test
    fun kinoraumVonDerSeiteGibtPlatzUndNachbarn() {
        val raum = KinoraumServer().starten()
        // The system property points the app at the local room server. It is cleared in finally.
        System.setProperty("iptv.kinoraum", raum.adresse)
        // Frames must run on their own so that MainActivity's Compose UI can work under
        // ActivityScenario. Frames are paused again before the hall is built.
        ShadowChoreographer.setPaused(false)
        val fenster = ActivityScenario.launch(MainActivity::class.java)
        try {
            fenster.onActivity {
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
            }
            compose.onNodeWithText("Kinoraum").performScrollTo().performClick()
            compose.onNodeWithText("Name").performTextInput("Mia")
            compose.onNodeWithText("Name speichern").performClick()
            compose.onNodeWithText("Code").performTextInput("FILMABEND")
            compose.onNodeWithText("Code speichern").performClick()
            // Waits up to 10 s until saving the name and code has connected the client.
            compose.waitUntil(10_000) { CinemaRoomClient.isConnected() }

            // Jonas sitzt auf Platz 0, also bekommt Mia Platz 1: die Leinwand rückt nach links.
            ShadowChoreographer.setPaused(true)
            saalPlatziert()
            assertNahe(Vector3(-0.5f, 2.2f, 4.5f), lage(panel(R.id.video_panel)))
            assertEquals(listOf(Vector3(0f, 0f, 0f), Vector3(-1f, 0f, 0f)), sessel())
            // The seat sign shows the neighbour's name and the channel they are watching, as
            // reported by the room server.
            assertEquals(listOf("Jonas", "schaut Das Erste HD"), schild(R.id.seat_panel))

            // Leaving must close the connection at once, and two frames later the sign shows a
            // free seat again.
            DeviceCinema.leaveRoom()
            assertFalse(CinemaRoomClient.isConnected())
            bilder(2)
            assertEquals(listOf("Platz frei", "nicht im Raum angemeldet"), schild(R.id.seat_panel))
        } finally {
            fenster.close()
            // Die Einstellungen leben im Prozess weiter: für die anderen Tests wieder leeren.
            runBlocking { UiSettingsRepository(app).run { setRoomName(""); setRoomCode("") } }
            System.clearProperty("iptv.kinoraum")
            raum.stoppen()
        }
    }

    @Test
    fun gespeicherterKinoraumWirdBeimNeustartBetreten() {
        val raum = KinoraumServer().starten()
        System.setProperty("iptv.kinoraum", raum.adresse)
        try {
            // The name and code are saved before onCreate runs again, so the app finds them when
            // it starts.
            runBlocking { UiSettingsRepository(app).run { setRoomName("Mia"); setRoomCode("FILMABEND") } }
            (app as IptvPlayerApp).onCreate()  // der Neustart der App
            warte { CinemaRoomClient.isConnected() }
            // With this code, seat 0 is already taken on the server, as in
            // kinoraumVonDerSeiteGibtPlatzUndNachbarn, so the client gets seat 1.
            assertEquals(1, CinemaRoomClient.mySeat())
        } finally {
            CinemaRoomClient.close()
            runBlocking { UiSettingsRepository(app).run { setRoomName(""); setRoomCode("") } }
            System.clearProperty("iptv.kinoraum")
            raum.stoppen()
        }
    }

    @Test
    fun nachbarnKommenUndGehen() {
        val raum = KinoraumServer().starten()
        try {
            // The client connects directly under the code ZWEI and, as the first member, gets seat
            // 0.
            CinemaRoomClient.connect(raum.adresse, "ZWEI", "Mia", "Quest 3", "abc")
            warte { CinemaRoomClient.isConnected() }
            assertEquals(0, CinemaRoomClient.mySeat())
            // A raw WebSocket guest that sends a join message in the server's JSON format when it
            // opens, and ignores everything it receives.
            val gast = object : WebSocketClient(URI(raum.adresse)) {
                override fun onOpen(handshakedata: ServerHandshake) =
                    send("""{"typ":"beitreten","code":"ZWEI","name":"Lea","modell":"Pixel","geraet":"x"}""")
                override fun onMessage(message: String) {}
                override fun onClose(code: Int, reason: String?, remote: Boolean) {}
                override fun onError(ex: Exception) {}
            }
            gast.connectBlocking()
            warte { CinemaRoomClient.others().isNotEmpty() }
            // The guest sent no channel, so its watchingChannel is null.
            assertEquals(listOf("Lea" to null), CinemaRoomClient.others().map { it.name to it.watchingChannel })
            gast.closeBlocking()
            warte { CinemaRoomClient.others().isEmpty() }
            // After the guest leaves, your own seat stays at 0.
            assertEquals(0, CinemaRoomClient.mySeat())
        } finally {
            raum.stoppen()
        }
    }

    companion object {
        /**
         * A single provider server for the whole class. It is started before the first test and
         * stopped after the last, and strom() builds URLs on its address.
         */
        private lateinit var anbieter: XtreamAnbieter

        @BeforeClass @JvmStatic
        fun anbieterStarten() {
            anbieter = XtreamAnbieter().starten()
        }

        @AfterClass @JvmStatic
        fun anbieterStoppen() = anbieter.stoppen()
    }
}
