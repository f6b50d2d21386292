/*
 * Stands in for the headset that opens the VR cinema (the README's cinema start command):
 *   mvn -B -q test -Dtest=Kino -Dextras=CURVED=true -Dblick=0/1.6/0/0 -Dschritte=A,SqueezeR+ThumbRU*60,X,A
 * It starts the provider and room server stand-ins, then ImmersiveActivity in Robolectric with the
 * intent extras given in -Dextras (names after "de.mireria.iptvplayer.quest."; by default
 * STREAM_URL is a live channel of the provider stand-in and CINEMA_HALL is true; -Draum=<code>
 * first joins that room as "Gast"). The viewer stands at -Dblick (x/y/z/yaw in degrees). Each step
 * of -Dschritte either moves the gaze (Blick:x/y/z/yaw) or holds controller buttons (ButtonBits
 * names without "Button", joined by +, for *n frames, 2 by default) and lets them go. After the
 * start and after each step it prints what the scene holds: the entities with their panel or mesh,
 * pose and scale, the sign texts, the window of the app panel (MainActivity, which the panel's task
 * starts after the first frames) as its Compose semantics nodes, the player and passthrough.
 */
package host

import android.app.Application
import android.app.HorizonSystemServices
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsNode
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneEngine
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelCreationSystem
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.vr.HeadsetControllers
import de.mireria.iptvplayer.DeviceCinema
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.data.net.CinemaRoomClient
import de.mireria.iptvplayer.quest.ImmersiveActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.servers.KinoraumServer
import stubs.servers.XtreamAnbieter

@RunWith(RobolectricTestRunner::class)
class Kino {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var kino: ImmersiveActivity
    private var appPanel: MainActivity? = null

    @Test
    fun start() {
        val anbieter = XtreamAnbieter().starten()
        val raum = KinoraumServer().starten()
        System.setProperty("iptv.kinoraum", raum.adresse)
        System.getProperty("raum")?.let { code ->
            DeviceCinema.joinRoom(app, "Gast", code)
            warte(500) { CinemaRoomClient.isConnected() }
        }
        HorizonSystemServices.register()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(11))
        System.getProperty("blick")?.let { blick(it) }

        val auftrag = Intent(app, ImmersiveActivity::class.java)
            .putExtra(ImmersiveActivity.EXTRA_STREAM_URL, "${anbieter.adresse}/live/demo/geheim/101.ts")
            .putExtra(ImmersiveActivity.EXTRA_CINEMA_HALL, true)
        for (extra in System.getProperty("extras").orEmpty().split(',').filter { it.contains('=') }) {
            val (name, wert) = extra.split('=', limit = 2)
            val schluessel = "de.mireria.iptvplayer.quest.${name.trim()}"
            when {
                wert == "true" || wert == "false" -> auftrag.putExtra(schluessel, wert.toBoolean())
                wert.toIntOrNull() != null -> auftrag.putExtra(schluessel, wert.toInt())
                else -> auftrag.putExtra(schluessel, wert)
            }
        }
        val steuerung = Robolectric.buildActivity(ImmersiveActivity::class.java, auftrag).setup()
        kino = steuerung.get()
        // Der Saal pinnt sich nach einem ruhigen Blick fest; der Player lädt derweil den Strom. Nach den ersten
        // Bildern startet die Task des App-Panels MainActivity, wie sie der Container auf der Brille zeigt.
        repeat(30) {
            bilder(1)
            if (appPanel == null) appPanel = shadowOf(kino).nextStartedActivity?.let { Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
        }
        warte(1000) { spieler()?.playbackState == Player.STATE_READY }
        zeigen("Start")

        for (schritt in System.getProperty("schritte").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (schritt.startsWith("Blick:")) {
                blick(schritt.removePrefix("Blick:"))
                bilder(2)
            } else {
                val namen = schritt.substringBefore('*').split('+')
                val knoepfe = namen.map { ButtonBits::class.java.getMethod("getButton$it").invoke(ButtonBits) as Int }
                HeadsetControllers.left.buttons = knoepfe.filter { it and ButtonBits.LeftButtonMask != 0 }.fold(0, Int::or)
                HeadsetControllers.right.buttons = knoepfe.filter { it and ButtonBits.LeftButtonMask == 0 }.fold(0, Int::or)
                bilder(schritt.substringAfter('*', "2").toInt())
                HeadsetControllers.left.buttons = 0
                HeadsetControllers.right.buttons = 0
                bilder(2)
            }
            if (kino.isFinishing) {
                println("== $schritt: Kinoraum verlassen")
                break
            }
            zeigen(schritt)
        }
        steuerung.pause().stop().destroy()
        CinemaRoomClient.close()
        raum.stoppen()
        anbieter.stoppen()
    }

    private fun blick(text: String) {
        val (x, y, z, gier) = text.split('/').map { it.trim().toFloat() }
        SceneEngine.viewerPose = Pose(Vector3(x, y, z), Quaternion(0f, gier, 0f))
    }

    private fun bilder(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11)) }

    /** Lässt höchstens [maxBilder] Bilder laufen, bis [bedingung] gilt; der Player arbeitet auf eigenen Threads. */
    private fun warte(maxBilder: Int, bedingung: () -> Boolean) {
        var n = 0
        while (!bedingung() && n++ < maxBilder) {
            bilder(1)
            Thread.sleep(10)
        }
    }

    private fun spieler(): ExoPlayer? =
        ImmersiveActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(kino) as ExoPlayer?

    private fun texte(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texte(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun knoten(n: SemanticsNode, tiefe: Int) {
        if (n.config.any()) println("  ".repeat(tiefe) + n.config.joinToString("; ") { (k, v) -> if (v is AccessibilityAction<*> || v is Function<*>) k.name else "${k.name} = $v" })
        n.children.forEach { knoten(it, tiefe + 1) }
    }

    private fun zeigen(nach: String) {
        println("== $nach")
        val schilder = HashMap<Entity, List<String>>()
        kino.systemManager.findSystem<PanelCreationSystem>().forEachPanel { e, panel ->
            schilder[e] = texte(panel.getNow(null)?.getRootView())
        }
        for (e in Query.where { has(Transform.id) }.eval()) {
            val was = e.tryGetComponent<Panel>()?.let { "Panel ${app.resources.getResourceEntryName(it.panelRegistrationId)}" }
                ?: e.tryGetComponent<Mesh>()?.let { "Mesh ${it.mesh}" } ?: continue
            val pose = e.getComponent<Transform>().transform
            val scale = e.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
            println("  #${e.id} $was  Lage ${pose.t}  Drehung ${pose.q.toEuler()}  Maßstab $scale ${schilder[e]?.let { "  Schild $it" } ?: ""}")
        }
        // Das Fenster des App-Panels: sein Compose-Semantikbaum, ein Knoten je Zeile.
        val wurzel = appPanel?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup
        (wurzel?.getChildAt(0) as? ViewRootForTest)?.let { println("  App-Panel ${appPanel!!.localClassName}:"); knoten(it.semanticsOwner.rootSemanticsNode, 2) }
        val p = spieler()
        println("  Player: ${p?.currentMediaItem?.localConfiguration?.uri} Zustand ${p?.playbackState} spielt=${p?.isPlaying}")
        println("  Passthrough ${SceneEngine.passthrough}, Blick ${SceneEngine.viewerPose.t} Gier ${SceneEngine.viewerPose.q.toEuler().y}, Raum ${if (CinemaRoomClient.isConnected()) "Platz ${CinemaRoomClient.mySeat()}, ${CinemaRoomClient.others().map { it.name }}" else "-"}")
    }
}
