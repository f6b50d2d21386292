/*
 * Runs a stream in a spatial scene on one video panel, in one of two modes chosen by intent
 * extras: a passthrough room mode, where the panels follow the viewer, or a dark cinema hall mode
 * with a fixed screen, two seats and a neighbour sign. The per-frame tick first gathers controller
 * input, then places the panels once tracking is valid. In the hall it also waits until the gaze
 * holds still. After placement, each tick either keeps the apparent size in the room or follows
 * seat and neighbour changes in the hall. Screen placement, seats and signs all derive from one
 * captured horizontal frame (eye position and yaw), so they stay aligned until A recenters them.
 * One ExoPlayer is built whenever the video panel hands over a surface and is released on destroy.
 */
package de.mireria.iptvplayer.quest

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.StereoMode
import com.meta.spatial.toolkit.ActivityPanelRegistration
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.CylinderShapeOptions
import com.meta.spatial.toolkit.DpDisplayOptions
import com.meta.spatial.toolkit.LayoutXMLPanelRegistration
import com.meta.spatial.toolkit.MediaPanelRenderOptions
import com.meta.spatial.toolkit.MediaPanelSettings
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PixelDisplayOptions
import com.meta.spatial.toolkit.QuadShapeOptions
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.UIPanelSettings
import com.meta.spatial.toolkit.VideoSurfacePanelRegistration
import com.meta.spatial.vr.VRFeature
import de.mireria.iptvplayer.MainActivity
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.data.media.NachsichtigeExtractorFabrik
import de.mireria.iptvplayer.data.net.CinemaRoomClient
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import de.mireria.iptvplayer.util.BackKeyEvents
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2

class ImmersiveActivity : AppSystemActivity() {

    protected override fun onDestroy() {
        // The player is released before super.onDestroy(), and the field is cleared so no later
        // callback can use a released player.
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Entity handles created in onSceneReady and updateNeighbourSeat; null until then or after
     * being destroyed.
     */
    private var videoPanel: Entity? = null
    private var uiPanel: Entity? = null
    private var seatPanel: Entity? = null

    // Lage der Leinwand ohne den Rückversatz der gebogenen Form; applyHallScale
    // rechnet daraus nach jeder Größenänderung die tatsächliche Pose neu.
    private var leinwandBasis: Pose? = null

    // Waagerechter Bezugsrahmen des Saals, aus dem Blick beim Platzieren gewonnen:
    // Augenposition, Blickrichtung, Rechtsrichtung und die zugehörige Drehung.
    private class SaalRahmen(
        val t: Vector3,
        val vor: Vector3,
        val rechts: Vector3,
        val q: Quaternion,
    )

    // Der aktuelle Rahmen; null heißt: noch nicht erfasst.
    private var saalRahmen: SaalRahmen? = null

    // Bis der Blick nach dem Öffnen ruhig genug zum Festpinnen ist, wird er
    // Bild für Bild mitgemessen.
    private var gewarteteBilder = 0
    /**
     * NaN marks that no earlier frame has been measured, so the first frame never counts as
     * steady.
     */
    private var letzteGier = Float.NaN
    private var ruhigeBilder = 0

    /**
     * Filled once with exactly two seat meshes, your own seat first and the neighbour's second;
     * later calls only move them.
     */
    private val sessel: MutableList<Entity> = mutableListOf()

    /**
     * Last raw button bitmask per controller entity id, used to find the bits that went from
     * released to pressed in this tick.
     */
    private val lastStates: MutableMap<Long, Int> = mutableMapOf()
    /**
     * Time B went down, from elapsedRealtime; 0 means no B press is being tracked.
     */
    private var bPressedAt: Long = 0L

    /**
     * Set once a long B hold has closed the activity, so the release that follows is not also
     * taken as a short back press.
     */
    private var bHandledAsLongPress = false
    private var exitPanel: Entity? = null
    private var exitFrageOffen = false
    /**
     * False until the first placement in onSceneTick succeeds; until then ticks keep trying to
     * place the panels.
     */
    private var panelsPlaced = false

    /**
     * Text key of the neighbour sign last drawn; null forces the next update to redraw it.
     */
    private var neighbourSignature: String? = null

    /**
     * User size factor shared by both modes: in the room it multiplies the distance-based scale,
     * in the hall the fixed screen scale, and in the hall it also sets how far the curved screen
     * is pushed back.
     */
    private var panelScale = 1.0f
    /**
     * -1 never equals a real seat, so a seat value is only taken as applied once placement stores
     * it.
     */
    private var appliedSeat = -1

    private var hinweisPanel: Entity? = null
    /**
     * elapsedRealtime deadline after which the hint sign is removed on the next tick.
     */
    private var hinweisBis = 0L

    private var player: ExoPlayer? = null

    /**
     * The curved cylinder shape applies only in hall mode; in the room the screen is always a flat
     * quad, whatever EXTRA_CURVED says.
     */
    private val gebogeneLeinwand: Boolean
        get() = curved && cinemaHall

    /**
     * A missing extra, or a name that matches no enum entry, falls back to SideBySide.
     */
    private val stereoLayout: Stereo3dLayout
        get() = intent?.getStringExtra(EXTRA_STEREO_LAYOUT)
            ?.let { name -> Stereo3dLayout.entries.firstOrNull { it.name == name } }
            ?: Stereo3dLayout.SideBySide

    private val curved: Boolean
        get() = intent?.getBooleanExtra(EXTRA_CURVED, false) ?: false

    private val showSeat: Boolean
        get() = intent?.getBooleanExtra(EXTRA_SHOW_SEAT, true) ?: true

    private val cinemaHall: Boolean
        get() = intent?.getBooleanExtra(EXTRA_CINEMA_HALL, false) ?: false

    // Im verbundenen Kinoraum vergibt der Raum den Platz, sonst das Intent.
    private val seat: Int
        get() = if (CinemaRoomClient.isConnected()) {
            // The room-assigned seat is used unclamped; only the intent value is forced into 0..1.
            CinemaRoomClient.mySeat()
        } else {
            (intent?.getIntExtra(EXTRA_SEAT, 0) ?: 0).coerceIn(0, 1)
        }

    /**
     * With SEAT_SPACING 1.0, seat 0 sits at -0.5 m and seat 1 at +0.5 m from the centre line
     * between the seats.
     */
    private fun seatOffset(index: Int): Float =
        if (index == 0) -SEAT_SPACING / 2f else SEAT_SPACING / 2f

    override fun registerFeatures(): List<SpatialFeature> {
        return listOf(VRFeature(this))
    }

    /**
     * Panel ids registered here are later instantiated by Entity.create with Panel(id). The
     * settings lambdas read the current intent, so a panel created again after a new intent takes
     * the new shape and stereo mode.
     */
    override fun registerPanels(): List<PanelRegistration> {
        return listOf(
            ActivityPanelRegistration(
                R.id.ui_panel,
                classIdCreator = { MainActivity::class.java },
                settingsCreator = {
                    UIPanelSettings(
                        QuadShapeOptions(width = 2.0f, height = 1.125f),
                        DpDisplayOptions(width = 1920.0f, height = 1080.0f),
                    )
                },
            ),
            LayoutXMLPanelRegistration(
                R.id.exit_panel,
                layoutIdCreator = { R.layout.seat_placeholder },
                settingsCreator = {
                    UIPanelSettings(
                        QuadShapeOptions(0.8f, 0.36f),
                        DpDisplayOptions(600.0f, 280.0f),
                    )
                },
                panelSetupWithRootView = { root, _, _ ->
                    root.findViewById<TextView>(R.id.seat_name)?.text = "Raum verlassen?"
                    root.findViewById<TextView>(R.id.seat_watching)?.text = "A = Ja · B = Nein · X = Abbrechen"
                },
            ),
            LayoutXMLPanelRegistration(
                R.id.hint_panel,
                layoutIdCreator = { R.layout.seat_placeholder },
                settingsCreator = {
                    UIPanelSettings(
                        QuadShapeOptions(1.1f, 0.36f),
                        DpDisplayOptions(820.0f, 280.0f),
                    )
                },
                panelSetupWithRootView = { root, _, _ ->
                    root.findViewById<TextView>(R.id.seat_name)?.text = "A = Saal vor den Blick · X verlassen"
                    root.findViewById<TextView>(R.id.seat_watching)?.text =
                        "Griff + rechter Stick: Bild groesser/kleiner · B kurz: zurueck"
                },
            ),
            LayoutXMLPanelRegistration(
                R.id.seat_panel,
                layoutIdCreator = { R.layout.seat_placeholder },
                settingsCreator = {
                    UIPanelSettings(
                        QuadShapeOptions(0.8f, 0.36f),
                        DpDisplayOptions(width = 600.0f, height = 280.0f),
                    )
                },
                panelSetupWithRootView = { root, _, _ ->
                    val other = CinemaRoomClient.others().firstOrNull()
                    root.findViewById<TextView>(R.id.seat_name)?.text =
                        other?.name ?: "Platz frei"
                    root.findViewById<TextView>(R.id.seat_watching)?.text = when {
                        // The order matters: with nobody else present, a connected room says it is
                        // waiting, and only a missing connection reports not being registered.
                        other == null && CinemaRoomClient.isConnected() -> "wartet auf Besuch"
                        other == null -> "nicht im Raum angemeldet"
                        other.watchingChannel != null -> "schaut ${other.watchingChannel}"
                        else -> "ist da"
                    }
                },
            ),
            VideoSurfacePanelRegistration(
                R.id.video_panel,
                surfaceConsumer = { _, surface ->
                    player?.release()
                    val p = buildPlayer()
                    p.setVideoSurface(surface)
                    intent?.getStringExtra(EXTRA_STREAM_URL)?.let {
                        // The URL is read from the current intent each time a surface arrives, so
                        // a recreated video panel loads whatever stream the latest intent carries.
                        p.setMediaItem(MediaItem.fromUri(it))
                        p.prepare()
                        p.playWhenReady = true
                    }
                    player = p
                },
                settingsCreator = {
                    MediaPanelSettings(
                        shape = if (gebogeneLeinwand) CylinderShapeOptions(
                            CURVE_RADIUS,
                            1.6f,
                            0.9f,
                        ) else QuadShapeOptions(
                            width = 1.6f,
                            height = 0.9f,
                        ),
                        display = PixelDisplayOptions(width = 3840, height = 1080),
                        rendering = MediaPanelRenderOptions(
                            stereoMode = stereoMode(),
                        ),
                    )
                },
            ),
        )
    }

    /**
     * Creates the video and menu panels right away from the live gaze, since no hall frame exists
     * yet. onSceneTick moves them again once tracking is usable.
     */
    override fun onSceneReady() {
        super.onSceneReady()
        scene.setLightingEnvironment(
            ambientColor = Vector3(1f, 1f, 1f),
            sunColor = Vector3(1f, 1f, 1f),
            sunDirection = Vector3(-1f, -3f, -2f),
        )
        // Passthrough is shown only in room mode; the hall hides the real surroundings.
        scene.enablePassthrough(!cinemaHall)
        scene.setViewOrigin(0f, 0f, 0f)

        videoPanel = Entity.create(
            listOf(Panel(R.id.video_panel), Transform(screenPose())),
        )
        uiPanel = Entity.create(
            listOf(
                Panel(R.id.ui_panel),
                Transform(inFrontOfViewer(UI_REFERENCE_DISTANCE, -0.45f)),
            ),
        )
        // Gives the hall screen its enlarged scale from the first frame instead of first showing
        // it at 1.6 × 0.9 m.
        if (cinemaHall) applyHallScale()
    }

    /**
     * In the hall the screen is offset by the negated seat offset, so it stays centred between
     * both seats. For seat 0 the right offset is +0.5 m, back to the midpoint from an eye sitting
     * at -0.5 m.
     */
    private fun screenPose(): Pose =
        if (cinemaHall) imSaal(rahmenOderBlick(), HALL_SCREEN_DISTANCE, HALL_SCREEN_HEIGHT, -seatOffset(seat))
        else inFrontOfViewer(VIDEO_REFERENCE_DISTANCE, 0.1f)

    /**
     * Input is handled every tick, before placement, so B and X work even while the panels are
     * still waiting to be placed.
     */
    override fun onSceneTick() {
        super.onSceneTick()
        handleControllerInput()
        // After placement the room mode only keeps apparent sizes each tick. The hall mode handles
        // the hint timeout, seat changes and the neighbour sign.
        if (panelsPlaced) {
            if (!cinemaHall) {
                applyScale()
                return
            }
            if (hinweisPanel != null && SystemClock.elapsedRealtime() >= hinweisBis) {
                verbergeHinweis()
            }
            // Der Sitzplatz kann sich von außen ändern (Kinoraum); dann wandert der Saal mit.
            val aktuell = this.seat
            // Moving to the other seat shifts the screen, seats and neighbour sign within the
            // existing frame; the frame itself is not captured again.
            if (aktuell != appliedSeat) {
                appliedSeat = aktuell
                setzeLeinwand(screenPose())
                applyHallScale()
                stelleSessel(rahmenOderBlick())
                Log.i(KEY_LOG_TAG, "Sitzplatz gewechselt auf $aktuell")
            }
            updateNeighbourSeat()
            return
        }
        val head = scene.getViewerPose()
        // An eye height of 0.2 m or less is taken as tracking not yet valid, and placement is
        // retried next tick.
        if (head.t.y <= 0.2f) return // no valid tracking yet

        // Im Saal erst platzieren, wenn der Blick ruhig ist.
        if (cinemaHall && !blickRuhig(head)) return

        // The frame is stored before screenPose runs, so screenPose and every later imSaal call
        // use this exact eye position and yaw instead of the live head.
        val rahmen = saalRahmenAusBlick()
        saalRahmen = rahmen
        setzeLeinwand(screenPose())
        uiPanel?.setComponents(
            Transform(
                if (cinemaHall) imSaal(rahmen, UI_REFERENCE_DISTANCE, -0.45f)
                else inFrontOfViewer(UI_REFERENCE_DISTANCE, -0.45f),
            ),
        )
        if (cinemaHall) {
            applyHallScale()
            // Recording the seat here keeps the next tick from treating the current seat as a
            // change.
            appliedSeat = this.seat
            zeigeHinweis()
        }
        // The flag is set in both modes, so the placement branch runs only once per activity.
        panelsPlaced = true
        Log.i(
            KEY_LOG_TAG,
            "Panels platziert (${if (cinemaHall) "Saal, Platz ${this.seat}" else "Zimmer"}), Augenhöhe ${head.t.y}, " +
                "Gier ${gierGrad(waagerecht(head.forward(), Vector3(0f, 0f, 1f)))}°, nach $gewarteteBilder Bildern",
        )
    }

    companion object {
        const val EXTRA_STREAM_URL = "de.mireria.iptvplayer.quest.STREAM_URL"
        const val EXTRA_CURVED = "de.mireria.iptvplayer.quest.CURVED"
        const val EXTRA_STEREO_LAYOUT = "de.mireria.iptvplayer.quest.STEREO_LAYOUT"
        const val EXTRA_CINEMA_HALL = "de.mireria.iptvplayer.quest.CINEMA_HALL"
        const val EXTRA_SHOW_SEAT = "de.mireria.iptvplayer.quest.SHOW_SEAT"
        const val EXTRA_SEAT = "de.mireria.iptvplayer.quest.SEAT"

        /**
         * Distance of the neighbour sign ahead of the eye, in metres.
         */
        private const val NEIGHBOUR_DISTANCE = 0.5f
        /**
         * Sideways or vertical shift per tick while a left stick direction is held, so holding for
         * 60 ticks moves about 1.8 m.
         */
        private const val SHIFT_STEP = 0.03f

        /**
         * Bit masks tested against the controller buttonState bitmask.
         */
        private const val THUMB_LEFT_RIGHT = 512
        private const val THUMB_LEFT_UP = 4096

        /**
         * Change of panelScale per tick while held; its range is MIN_USER_SCALE..MAX_USER_SCALE.
         */
        private const val USER_SCALE_STEP = 0.015f
        private const val BUTTON_A = 1 shl 0
        private const val THUMB_RIGHT_DOWN = 32768 // 1 shl 15

        /**
         * B held at least this long closes the activity instead of going back.
         */
        private const val EXIT_HOLD_MS = 800L

        private const val SEAT_SPACING = 1.0f
        private const val KEY_LOG_TAG = "IptvQuestKeys"
        /**
         * Steady frames needed in a row before the hall is pinned, and the frame count after which
         * it is pinned anyway.
         */
        private const val RUHIG_BILDER = 18
        private const val RUHIG_MAX_BILDER = 144

        /**
         * Clamp range for the room-mode distance-based scale factor.
         */
        private const val MAX_SCALE = 25.0f
        private const val BUTTON_SQUEEZE_R = 1 shl 7

        private const val MIN_USER_SCALE = 0.3f
        private const val BUTTON_B = 1 shl 1
        private const val UI_REFERENCE_DISTANCE = 1.1f
        /**
         * Hall screen multiplier; with panelScale 1 the 1.6 × 0.9 m panel is shown at 5.12 × 2.88
         * m.
         */
        private const val HALL_SCREEN_SCALE = 3.2f
        private const val THUMB_LEFT_LEFT = 256
        /**
         * How long the hint sign stays up after hall placement, in milliseconds.
         */
        private const val HINWEIS_DAUER_MS = 10_000L
        private const val THUMB_LEFT_DOWN = 8192

        private const val VIDEO_REFERENCE_DISTANCE = 2.2f
        private const val THUMB_RIGHT_RIGHT = 2048
        private const val MIN_SCALE = 0.4f

        private const val MAX_DISTANCE = 15.0f

        private const val BUTTON_X = 1 shl 2
        /**
         * Cylinder radius of the curved screen before scaling, in metres.
         */
        private const val CURVE_RADIUS = 1.6f
        private const val DISTANCE_STEP = 0.06f
        private const val HALL_SCREEN_DISTANCE = 4.5f
        private const val HALL_SCREEN_HEIGHT = 0.6f
        private const val MAX_USER_SCALE = 5.0f
        private const val MIN_DISTANCE = 0.6f
        /**
         * Largest yaw change between two frames, in degrees, that still counts as steady.
         */
        private const val RUHIG_GRAD = 0.5f
        private const val THUMB_RIGHT_LEFT = 1024
        private const val THUMB_RIGHT_UP = 16384
    }

    /**
     * A new intent can arrive while the hall is already open. Only the channel, or also the screen
     * shape and stereo mode, may change.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The getters read the activity's intent, so the old values have to be captured before
        // setIntent replaces it.
        val aufbauVorher = stereoLayout
        val curvedVorher = gebogeneLeinwand
        setIntent(intent)

        val url = intent.getStringExtra(EXTRA_STREAM_URL)
        val aufbauJetzt = stereoLayout
        val curvedJetzt = gebogeneLeinwand
        Log.i(
            KEY_LOG_TAG,
            "Neuer Start im laufenden Saal: Aufbau $aufbauVorher -> $aufbauJetzt, " +
                "gebogen $curvedVorher -> $curvedJetzt",
        )

        // Stereo layout and shape unchanged: the running player switches to the new URL and keeps
        // its surface and panel.
        if (stereoLayout == aufbauVorher && gebogeneLeinwand == curvedVorher) {
            // Gleiche Leinwand, neuer Kanal: nur das Bild wechseln.
            url?.let {
                player?.apply {
                    setMediaItem(MediaItem.fromUri(it))
                    prepare()
                    playWhenReady = true
                }
            }
            return
        }

        // A failure here is logged and the old state is left as it is; the activity stays open.
        runCatching {
            // Form und Stereo-Aufbau stecken in den Panel-Einstellungen, darum wird die
            // Leinwand neu angelegt.
            val basis = leinwandBasis
            val bisher = if (cinemaHall) null
            else runCatching { videoPanel?.getComponent<Transform>()?.transform }.getOrNull()

            videoPanel?.destroy()
            // In the room the old screen's current pose is kept, including stick shifts and
            // distance changes. In the hall the stored base pose keeps the new screen where the old
            // one was, including any recentring, and is adjusted for the new shape. Without either
            // the pose is computed fresh.
            val pose = bisher ?: basis?.let(::leinwandPose) ?: screenPose()
            videoPanel = Entity.create(listOf(Panel(R.id.video_panel), Transform(pose)))
            if (cinemaHall) applyHallScale()
        }.onFailure {
            Log.e(KEY_LOG_TAG, "Leinwand liesz sich nicht neu anlegen", it)
        }
    }

    /**
     * Runs every hall tick. The sign entity is rebuilt only when the neighbour's id, name, channel
     * or your own seat changes; recreating the panel is what refreshes its text.
     */
    private fun updateNeighbourSeat() {
        // Offset from your own seat to the other one: +1.0 m from seat 0 and -1.0 m from seat 1.
        val wohin = seatOffset(if (this.seat == 0) 1 else 0) - seatOffset(this.seat)

        // Sets up the seat meshes on the first hall tick after placement if nothing else has done
        // so yet.
        if (sessel.isEmpty()) stelleSessel(rahmenOderBlick())

        if (!showSeat) {
            seatPanel?.destroy()
            seatPanel = null
            neighbourSignature = null
            return
        }
        val gegenüber = CinemaRoomClient
            .others()
            .firstOrNull()
        val unterschrift =
            gegenüber?.let { "${it.id}|${it.name}|${it.watchingChannel}" } ?: "frei"
        // Your own seat is part of the key, so switching seats moves the sign even when the
        // neighbour data is unchanged.
        val signatur = "$unterschrift|${this.seat}"
        // Unverändert: nichts neu zeichnen.
        if (signatur == neighbourSignature) return
        neighbourSignature = signatur

        seatPanel?.destroy()
        seatPanel = Entity.create(
            listOf(
                Panel(R.id.seat_panel),
                Transform(imSaal(rahmenOderBlick(), NEIGHBOUR_DISTANCE, 0.15f, wohin)),
            ),
        )

        Log.i(KEY_LOG_TAG, "Nachbarplatz: ${gegenüber?.name ?: "frei"}")
    }

    // Ein Sessel für den eigenen Platz und einer für den Nachbarplatz, beide auf dem Boden.
    private fun stelleSessel(rahmen: SaalRahmen) {
        // Der Boden liegt so weit unter den Augen, wie die Augen über dem Ursprung liegen.
        val fussHeber = -rahmen.t.y
        // Both seats sit on the floor: the own seat directly under the eye and the neighbour seat
        // nachbarVersatz metres to the side, with no distance ahead.
        val poses = listOf(
            imSaal(rahmen, 0f, fussHeber, 0f),
            imSaal(rahmen, 0f, fussHeber, nachbarVersatz()),
        )
        // The model is loaded only on the first call; later calls reuse the two entities and only
        // replace their Transform.
        if (sessel.isEmpty()) {
            val gezeichnet = Uri.parse("apk:///cinema_seat.glb")
            for (p in poses) {
                sessel += Entity.create(
                    listOf(Mesh(gezeichnet), Transform(p)),
                )
            }
            Log.i(KEY_LOG_TAG, "Sessel aufgestellt, Boden bei $fussHeber m unter Augenhöhe")
        } else {
            // zip pairs the entities with the poses in creation order, own seat first.
            sessel.zip(poses).forEach { (e, p) -> e.setComponents(Transform(p)) }
        }
    }

    /**
     * Same seat-to-seat offset as the one computed inline in updateNeighbourSeat: +1.0 m from seat
     * 0, -1.0 m from seat 1.
     */
    private fun nachbarVersatz(): Float =
        seatOffset(if (seat == 0) 1 else 0) - seatOffset(seat)

    /**
     * The uncorrected base is stored so applyHallScale and onNewIntent can recompute the curved
     * push-back whenever panelScale changes.
     */
    private fun setzeLeinwand(basis: Pose) {
        leinwandBasis = basis
        videoPanel?.setComponents(Transform(leinwandPose(basis)))
    }

    /**
     * A flat screen uses the base pose unchanged. A curved one is moved back along its own forward
     * direction by the scaled radius.
     */
    private fun leinwandPose(basis: Pose): Pose {
        if (!gebogeneLeinwand) return basis
        // Die gebogene Leinwand wird um ihren skalierten Radius zurückgesetzt.
        val vor = basis.forward()
        // With panelScale 1 this is 1.6 × 3.2 = 5.12 m. A base 4.5 m ahead therefore ends up 0.62
        // m behind the eye along the same line.
        val abstand = panelScale * (CURVE_RADIUS * HALL_SCREEN_SCALE)
        return Pose(
            basis.t - Vector3(vor.x * abstand, vor.y * abstand, vor.z * abstand),
            basis.q,
        )
    }

    /**
     * Sets both the scale and the pose, since for the curved screen the push-back grows with
     * panelScale and the pose has to follow every size change.
     */
    private fun applyHallScale() {
        // In the hall the user factor is narrowed to 0.5..2.0 here, tighter than the 0.3..5.0
        // allowed by changeUserScale, so the screen ranges from 1.6 to 6.4.
        panelScale = panelScale.coerceIn(0.5f, 2.0f)
        val groesse = panelScale * HALL_SCREEN_SCALE
        videoPanel?.setComponents(Scale(Vector3(groesse, groesse, groesse)))
        val basis = leinwandBasis
        if (basis != null) videoPanel?.setComponents(Transform(leinwandPose(basis)))
    }

    /**
     * System back and gamepad B keys are consumed here and turned into a BackKeyEvents emission;
     * all other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.i(KEY_LOG_TAG, "Taste: $keyCode (${KeyEvent.keyCodeToString(keyCode)})")
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                BackKeyEvents.emit()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Combines all controllers: held bits are ORed together, and a bit counts as newly pressed if
     * it was 0 last tick and 1 now on any controller. Example: last 0b10, now 0b11 gives
     * pressedOnly 0b01.
     */
    private fun handleControllerInput() {
        var allButtons = 0
        var allButtonsPressedOnly = 0
        for (entity in Query.where { has(Controller.id) }.eval()) {
            val controller = entity.getComponent<Controller>()
            val buttons = controller.buttonState
            val lastButtons = lastStates[entity.id] ?: 0
            lastStates[entity.id] = buttons
            allButtons = allButtons or buttons
            allButtonsPressedOnly = allButtonsPressedOnly or (lastButtons.inv() and buttons)
        }
        // Called once per tick with the merged state, so pressing the same button on both hands
        // acts like one press.
        handleCombinedInput(allButtons, allButtonsPressedOnly)
    }

    private fun handleCombinedInput(buttons: Int, pressedOnly: Int) {
        // Only the low 16 bits are logged, and the log names only the lowest set bit.
        if (pressedOnly and 0xFFFF != 0) {
            Log.i(
                KEY_LOG_TAG,
                "gedrueckt=${pressedOnly and 0xFFFF} (Bit ${Integer.numberOfTrailingZeros(pressedOnly and 0xFFFF)})",
            )
        }
        // A new B press starts the hold timer and clears any earlier long-press handling.
        if (pressedOnly and BUTTON_B != 0) {
            bPressedAt = SystemClock.elapsedRealtime()
            bHandledAsLongPress = false
        }

        // B lang gehalten verlässt den Saal, B kurz gilt als Zurück.
        if (buttons and BUTTON_B != 0) {
            // Once the 800 ms have passed while B is still held, the activity finishes at once
            // without waiting for release.
            if (!bHandledAsLongPress && bPressedAt != 0L) {
                val held = SystemClock.elapsedRealtime() - bPressedAt
                if (held >= EXIT_HOLD_MS) {
                    bHandledAsLongPress = true
                    Log.i(KEY_LOG_TAG, "B gehalten -> Kinoraum verlassen")
                    finish()
                    return
                }
            }
        } else if (bPressedAt != 0L) {
            // Release before the hold limit counts as a short press. After a long press, or after
            // the exit prompt took B, nothing is emitted.
            if (!bHandledAsLongPress) {
                Log.i(KEY_LOG_TAG, "B kurz -> BackKeyEvents")
                BackKeyEvents.emit()
            }
            bPressedAt = 0L
            bHandledAsLongPress = false
        }

        // X toggles the exit prompt and ends input handling for this tick, so no stick or A action
        // runs in the same tick.
        if (pressedOnly and BUTTON_X != 0) {
            if (exitFrageOffen) schliesseExitFrage() else zeigeExitFrage()
            return
        }
        // Solange die Rückfrage offen ist, zählen nur A und B.
        if (exitFrageOffen) {
            // In the prompt A finishes and B closes the prompt. Clearing the B timer keeps the
            // coming release from also being sent as a short back press.
            when {
                pressedOnly and BUTTON_A != 0 -> {
                    Log.i(KEY_LOG_TAG, "Rueckfrage mit Ja beantwortet -> Kinoraum verlassen")
                    finish()
                }
                pressedOnly and BUTTON_B != 0 -> {
                    schliesseExitFrage() // Nein: im Saal
                    bPressedAt = 0L
                    bHandledAsLongPress = false
                }
            }
            return
        }
        // A recenters only after the first placement, since before that there is no layout to
        // reset.
        if (pressedOnly and BUTTON_A != 0 && panelsPlaced) {
            recenterPanels()
        }

        // Im Saal: Griff + rechter Stick hoch/runter ändert nur die Bildgröße.
        if (cinemaHall) {
            // In the hall the sticks act only while the right grip is held, and only up and down
            // change the size. Panels are never shifted or moved there.
            if (buttons and BUTTON_SQUEEZE_R == 0) return
            if (buttons and THUMB_RIGHT_UP != 0) {
                changeUserScale(USER_SCALE_STEP)
                applyHallScale()
            }
            if (buttons and THUMB_RIGHT_DOWN != 0) {
                changeUserScale(-USER_SCALE_STEP)
                applyHallScale()
            }
            return
        }

        // Room mode: the left stick shifts both panels relative to the current head orientation,
        // one step per tick for as long as it is held.
        if (buttons and THUMB_LEFT_RIGHT != 0) shiftPanels(SHIFT_STEP, 0f)
        if (buttons and THUMB_LEFT_LEFT != 0) shiftPanels(-SHIFT_STEP, 0f)
        if (buttons and THUMB_LEFT_UP != 0) shiftPanels(0f, SHIFT_STEP)
        if (buttons and THUMB_LEFT_DOWN != 0) shiftPanels(0f, -SHIFT_STEP)
        // The right stick changes distance and size only while the right grip is held.
        if (buttons and BUTTON_SQUEEZE_R == 0) return

        if (buttons and THUMB_RIGHT_UP != 0) movePanels(DISTANCE_STEP)
        if (buttons and THUMB_RIGHT_DOWN != 0) movePanels(-DISTANCE_STEP)
        if (buttons and THUMB_RIGHT_RIGHT != 0) changeUserScale(USER_SCALE_STEP)
        if (buttons and THUMB_RIGHT_LEFT != 0) changeUserScale(-USER_SCALE_STEP)
    }

    /**
     * Recomputes the scale of both panels from the current eye every room tick, so moving toward
     * or away from a panel keeps its apparent size.
     */
    private fun applyScale() {
        val eye = scene.getViewerPose().t
        keepApparentSize(videoPanel, VIDEO_REFERENCE_DISTANCE, eye)
        keepApparentSize(uiPanel, UI_REFERENCE_DISTANCE, eye)
    }

    /**
     * Only stores the factor; the caller's next applyScale or applyHallScale applies it.
     */
    private fun changeUserScale(delta: Float) {
        panelScale = (panelScale + delta).coerceIn(MIN_USER_SCALE, MAX_USER_SCALE)
    }

    private fun shiftPanels(dx: Float, dy: Float) {
        val head = scene.getViewerPose()
        val right = head.right()
        // Sideways moves follow the head's right vector, which may tilt with head roll; vertical
        // moves always use world up.
        val offset = right * dx + Vector3(0f, dy, 0f)
        shiftOne(videoPanel, offset)
        shiftOne(uiPanel, offset)
    }

    private fun shiftOne(panel: Entity?, offset: Vector3) {
        if (panel == null) return
        // A panel whose Transform cannot be read is left untouched.
        val pose = runCatching { panel.getComponent<Transform>().transform }.getOrNull() ?: return
        panel.setComponents(Transform(Pose(pose.t + offset, pose.q)))
    }

    /**
     * Both panels move toward or away from the eye by the same delta, each along its own line of
     * sight.
     */
    private fun movePanels(delta: Float) {
        val eye = scene.getViewerPose().t
        moveAlongViewRay(videoPanel, eye, delta)
        moveAlongViewRay(uiPanel, eye, delta)
    }

    private fun moveAlongViewRay(panel: Entity?, eye: Vector3, delta: Float) {
        if (panel == null) return
        val pose = runCatching { panel.getComponent<Transform>().transform }.getOrNull() ?: return
        val v = pose.t - eye
        val distance = v.length()
        // Under 0.1 m the direction to the eye is too short to scale from, so the panel stays put.
        if (distance < 0.1f) return // nothing to push against
        // Example: at 2.2 m with delta 0.06 the new distance is 2.26 m, and the offset vector is
        // scaled by 2.26 / 2.2. The result is clamped to 0.6..15 m.
        val newDistance = (distance + delta).coerceIn(MIN_DISTANCE, MAX_DISTANCE)
        val newPos = eye + v * (newDistance / distance)
        panel.setComponents(Transform(Pose(newPos, pose.q)))
    }

    // Skaliert das Panel mit seinem Abstand, damit es gleich groß erscheint.
    private fun keepApparentSize(
        panel: Entity?,
        referenceDistance: Float,
        eye: Vector3,
    ) {
        if (panel == null) return
        val position = runCatching { panel.getComponent<Transform>().transform.t }.getOrNull() ?: return
        val v = position - eye
        val distance = v.length()
        if (distance < 0.1f) return
        // Size grows linearly with distance: a video panel at 4.4 m with reference 2.2 m and
        // panelScale 1 gets factor 2.0, clamped to 0.4..25.
        val factor = (panelScale * distance / referenceDistance).coerceIn(MIN_SCALE, MAX_SCALE)
        panel.setComponents(Scale(Vector3(factor, factor, factor)))
    }

    // Pose vor dem Betrachter, waagerecht ausgerichtet und nur um die Hochachse gedreht.
    private fun inFrontOfViewer(distance: Float, height: Float, side: Float = 0f): Pose {
        // Unlike imSaal, this uses the live head pose, so results depend on where the viewer looks
        // at the moment of the call.
        val head = scene.getViewerPose()
        val forward = head.forward()
        val flat = Vector3(forward.x, 0f, forward.z)
        val length = flat.length()
        // Looking almost straight up or down leaves no usable horizontal direction, so +z is used
        // instead.
        val toward = if (length < 0.01f) Vector3(0f, 0f, 1f) else flat * (1f / length)

        val t = head.t + toward * distance + Vector3(0f, height, 0f) + head.right() * side
        // Only yaw is set, so the panel stands upright whatever the head pitch or roll.
        return Pose(t, Quaternion(0f, gierGrad(toward), 0f))
    }

    /**
     * Yaw from atan2(x, z): forward +z gives 0°, +x gives 90°, -z gives ±180°.
     */
    private fun gierGrad(richtung: Vector3): Float =
        Math.toDegrees(
            atan2(richtung.x.toDouble(), richtung.z.toDouble()),
        ).toFloat()

    /**
     * Pitch from asin(-y), clamped against rounding past ±1: a direction with y = -0.5 gives 30°,
     * so looking down is positive.
     */
    private fun neigungGrad(richtung: Vector3): Float =
        Math.toDegrees(
            asin((-richtung.y).toDouble().coerceIn(-1.0, 1.0)),
        ).toFloat()

    /**
     * Captures the current eye position and flattened yaw; later hall placement uses this snapshot
     * instead of the moving head.
     */
    private fun saalRahmenAusBlick(): SaalRahmen {
        val head = scene.getViewerPose()
        val vor = waagerecht(head.forward(), Vector3(0f, 0f, 1f))
        return SaalRahmen(head.t, vor, rechtsVon(vor), Quaternion(0f, gierGrad(vor), 0f))
    }

    /**
     * Horizontal vector perpendicular to vor with the same length: (x, 0, z) becomes (z, 0, -x).
     */
    private fun rechtsVon(vor: Vector3): Vector3 = Vector3(vor.z, 0f, -vor.x)

    // Waagerechter Einheitsvektor zu v, oder sonst, wenn v fast senkrecht steht.
    private fun waagerecht(v: Vector3, sonst: Vector3): Vector3 {
        val flach = Vector3(v.x, 0f, v.z)
        val laenge = flach.length()
        // The 0.01 threshold matches inFrontOfViewer, so both treat near-vertical views the same
        // way.
        return if (laenge < 0.01f) sonst else flach * (1f / laenge)
    }

    /**
     * Before the first hall placement no frame is stored, so the live gaze stands in for it.
     */
    private fun rahmenOderBlick(): SaalRahmen = saalRahmen ?: saalRahmenAusBlick()

    /**
     * Positions are measured from the frame's stored eye along its forward, world up and right
     * axes, and every pose gets the frame's yaw-only rotation.
     */
    private fun imSaal(rahmen: SaalRahmen, distance: Float, height: Float, right: Float = 0f): Pose =
        Pose(
            rahmen.t + rahmen.vor * distance + Vector3(0f, height, 0f) + rahmen.rechts * right,
            rahmen.q,
        )

    // Zählt ruhige Bilder; ruhig genug nach RUHIG_BILDER in Folge oder spätestens nach RUHIG_MAX_BILDER.
    private fun blickRuhig(head: Pose): Boolean {
        // Called once per tick until placement, so each call counts one frame.
        val gier = gierGrad(waagerecht(head.forward(), Vector3(0f, 0f, 1f)))
        // This counter never resets, which bounds the wait at RUHIG_MAX_BILDER frames even if the
        // head never settles.
        gewarteteBilder++
        val drehung = if (letzteGier.isNaN()) 0f else abs(winkelAbstand(gier, letzteGier))
        // Any step above 0.5° restarts the steady count from zero; the very first frame also gives
        // zero.
        ruhigeBilder = if (!letzteGier.isNaN() && drehung <= RUHIG_GRAD) ruhigeBilder + 1 else 0
        letzteGier = gier
        // Example: 18 steady frames in a row pin the hall, and at the latest it is pinned after
        // 144 frames.
        return ruhigeBilder >= RUHIG_BILDER || gewarteteBilder >= RUHIG_MAX_BILDER
    }

    /**
     * Smallest signed difference between two yaw angles in degrees, in -180..180.
     */
    private fun winkelAbstand(a: Float, b: Float): Float {
        // Kotlin % keeps the sign of the dividend: a = 179, b = -179 gives 358, which becomes -2;
        // swapped, it gives -358, which becomes +2.
        var d = (a - b) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    // Pose genau in Blickrichtung, samt Neigung.
    private fun vorDemBlick(distance: Float, right: Float = 0f): Pose {
        // Unlike inFrontOfViewer, this keeps the full gaze including pitch, so the resulting panel
        // faces the eye even when looking up or down.
        val head = scene.getViewerPose()
        val forward = head.forward()
        val length = forward.length()
        // A zero-length forward vector falls back to +z so the division cannot produce NaN.
        val direction = if (length < 0.01f) Vector3(0f, 0f, 1f) else forward * (1f / length)
        val position = head.t + direction * distance +
            rechtsVon(waagerecht(direction, Vector3(0f, 0f, 1f))) * right
        // The sideways offset uses the flattened direction, so it stays horizontal even when the
        // gaze is tilted.
        return Pose(position, Quaternion(neigungGrad(direction), gierGrad(direction), 0f))
    }

    /**
     * Hall: captures a new frame, rebuilds the layout around it and keeps panelScale. Room: resets
     * panelScale to 1 and places the panels again from the live gaze.
     */
    private fun recenterPanels() {
        if (cinemaHall) {
            val rahmen = saalRahmenAusBlick()
            saalRahmen = rahmen
            // Only the hall screen follows the full gaze including pitch; the menu, seats and sign
            // use the level frame.
            setzeLeinwand(vorDemBlick(HALL_SCREEN_DISTANCE, -seatOffset(seat)))
            uiPanel?.setComponents(Transform(imSaal(rahmen, UI_REFERENCE_DISTANCE, -0.35f)))
            stelleSessel(rahmen)
            seatPanel?.setComponents(Transform(imSaal(rahmen, NEIGHBOUR_DISTANCE, 0.15f, nachbarVersatz())))
            applyHallScale()
            Log.i(
                KEY_LOG_TAG,
                "Saal neu ausgerichtet: Gier ${gierGrad(rahmen.vor)}°, Augenhöhe ${rahmen.t.y}",
            )
            return
        }
        // The room layout returns to its default size as well as its default position.
        panelScale = 1.0f
        setzeLeinwand(screenPose())
        uiPanel?.setComponents(Transform(inFrontOfViewer(UI_REFERENCE_DISTANCE, -0.35f)))
        applyScale()
        Log.i(KEY_LOG_TAG, "Anordnung zurueckgesetzt")
    }

    /**
     * Hides the hint so the two signs do not overlap. The prompt is placed 0.9 m along the exact
     * gaze.
     */
    private fun zeigeExitFrage() {
        if (exitFrageOffen) return
        verbergeHinweis()
        exitPanel?.destroy()
        exitPanel = runCatching {
            Entity.create(listOf(Panel(R.id.exit_panel), Transform(vorDemBlick(0.9f))))
        }.onFailure {
            Log.e(KEY_LOG_TAG, "Rueckfrage-Schild liesz sich nicht erzeugen", it)
        }.getOrNull()
        // If creating the entity failed, the prompt stays closed, so the next X tries again and A
        // or B keep their normal meaning.
        exitFrageOffen = exitPanel != null
        if (exitFrageOffen) {
            Log.i(KEY_LOG_TAG, "Rueckfrage sichtbar: Raum verlassen?")
        }
    }

    /**
     * Destroys any earlier hint first so only one exists, then starts the 10 s countdown checked
     * in onSceneTick.
     */
    private fun zeigeHinweis() {
        hinweisPanel?.destroy()
        hinweisPanel = Entity.create(
            listOf(Panel(R.id.hint_panel), Transform(inFrontOfViewer(1.0f, 0.35f))),
        )
        hinweisBis = SystemClock.elapsedRealtime() + HINWEIS_DAUER_MS
    }

    /**
     * Safe to call when no hint is shown, since both steps then do nothing.
     */
    private fun verbergeHinweis() {
        hinweisPanel?.destroy()
        hinweisPanel = null
    }

    /**
     * Called both for X while open and for B in the prompt; afterwards input is handled normally
     * again.
     */
    private fun schliesseExitFrage() {
        exitFrageOffen = false
        exitPanel?.destroy()
        exitPanel = null
        Log.i(KEY_LOG_TAG, "Rueckfrage abgebrochen")
    }

    /**
     * Maps the intent's layout to the panel's stereo mode; it is read only when the video panel
     * settings are created.
     */
    private fun stereoMode(): StereoMode =
        when (stereoLayout) {
            Stereo3dLayout.SideBySide -> StereoMode.LeftRight
            Stereo3dLayout.OverUnder -> StereoMode.UpDown
            Stereo3dLayout.None -> StereoMode.None
        }

    /**
     * Each call builds a new player with its own HTTP source. The only caller, the surface
     * consumer, releases the previous one first.
     */
    private fun buildPlayer(): ExoPlayer {
        // HTTP source with a fixed user agent, 15 s connect and 20 s read timeouts, and redirects
        // allowed across HTTP and HTTPS.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36")
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)
        return ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory, NachsichtigeExtractorFabrik()))
            .build()
    }
}
