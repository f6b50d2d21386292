/*
 * The player screen (route "player"): one ExoPlayer with the lenient extractor factory plays the
 * channel, film or episode at currentIndex. PlaybackListener turns its callbacks into the states
 * shown here; the key collectors act on play/pause, seek, menu and colour keys; the effects and
 * disposables release the player, save the resume point, stop a timeshift and detach listeners.
 * A watchdog reloads a title whose picture stands still, then only reports it (FreezeDiagnostics).
 * Overlays: quick menu, channel list, EPG info and grid, track choices, volume, audio offset,
 * record menu, resume offer, and the external player start screen.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import de.mireria.iptvplayer.data.audio.IntroFingerprint
import de.mireria.iptvplayer.data.audio.TonAbdruck
import de.mireria.iptvplayer.data.audio.TonVersatzProzessor
import de.mireria.iptvplayer.data.media.NachsichtigeExtractorFabrik
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme
import de.mireria.iptvplayer.util.ColorKey
import de.mireria.iptvplayer.util.ExternerPlayer
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.FreezeEvent
import de.mireria.iptvplayer.util.MenuKeyEvents
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Was der Player-Bildschirm nach außen meldet: Navigation, Favoriten, Aufnahme. */
internal class PlayerAnbindung(
    val loadResume: suspend (String) -> ResumePoint?,
    val saveResume: (String, Long, Long) -> Unit,
    val onWatched: (String) -> Unit,
    val loadIntroSkip: suspend (String) -> Long?,
    val saveIntroSkip: (String, Long) -> Unit,
    val clearIntroSkip: (String?) -> Unit,
    val loadIntroFingerprint: suspend (String) -> IntroFingerprintStore.Stored? = { null },
    val saveIntroFingerprint: (String, ByteArray) -> Unit = { _, _ -> },
    /** Favoritenlisten neben den Favoriten (Namen), je ein Schnellmenü-Eintrag. */
    val extraListen: List<String> = emptyList(),
    /** Favorit, Zusatzliste, 1&1, Kino, Einstellungen und Beenden erledigt der Aufrufer (mit der URL). */
    val onAktion: (QuickMenuAction, Channel, String) -> Unit = { _, _, _ -> },
    /** Die Kino-Einträge nur, wenn der Aufrufer das Kino starten kann. */
    val kino: Boolean = false,
    /** Der Favoriten-Eintrag nur, wenn der Aufrufer Favoriten setzen kann. */
    val favoriten: Boolean = false,
)

/**
 * How long the picture must stand still before the watchdog acts.
 */
private const val WACHHUND_MS = 5_000L
/**
 * The number of reloads per title before the watchdog only reports.
 */
private const val WACHHUND_RUNDEN = 2

/**
 * This string is sent as the User-Agent header on every HTTP request the player's data source
 * makes.
 */
private const val BROWSER_KENNUNG =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36"

/**
 * Composes PlayerInhalt only once the fast-zap setting has its first value, because the buffer
 * sizes depend on it. Until then the screen stays empty.
 */
@Composable
internal fun PlayerScreen(
    channels: List<Channel>,
    startIndex: Int,
    isLive: Boolean,
    seriesId: String?,
    contentKeys: List<String>,
    startCatchUp: EpgProgram?,
    epgByChannel: Map<String, List<EpgProgram>>,
    anbindung: PlayerAnbindung,
) {
    val context = LocalContext.current
    val einstellungen = remember { UiSettingsRepository(context.applicationContext) }
    val fastZap by einstellungen.fastZap.collectAsState(initial = null)
    // Erst mit der Einstellung bauen: Fast Zap bestimmt die Puffergrößen des Players.
    fastZap?.let {
        // The player inside is remembered without keys, so a later change of fastZap does not
        // rebuild it or change its buffers.
        PlayerInhalt(channels, startIndex, isLive, seriesId, contentKeys, startCatchUp, epgByChannel, anbindung, einstellungen, it)
    }
}

/**
 * Builds and owns the ExoPlayer, wires all listeners, collectors and effects to one PlayerZustand,
 * and draws the video with its hints and overlays.
 */
@OptIn(UnstableApi::class)
@Composable
private fun PlayerInhalt(
    channels: List<Channel>,
    startIndex: Int,
    isLive: Boolean,
    seriesId: String?,
    contentKeys: List<String>,
    startCatchUp: EpgProgram?,
    epgByChannel: Map<String, List<EpgProgram>>,
    anbindung: PlayerAnbindung,
    einstellungen: UiSettingsRepository,
    fastZap: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // versatz and abdruck are remembered so that the audio sink built below and the rest of the
    // screen use the same instances.
    val versatz = remember { TonVersatzProzessor() }
    val abdruck = remember { TonAbdruck() }
    val player = remember {
        // Ton über den Versatz-Prozessor; der Abdruck hört für die Vorspann-Erkennung mit.
        val renderer = object : DefaultRenderersFactory(context) {
            // TeeAudioProcessor passes the audio through unchanged while copying it to abdruck,
            // and the offset processor runs after it in the chain.
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParameters: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(TeeAudioProcessor(abdruck), versatz)).build()
        }
        // Connect and read timeouts are 15 s and 20 s. Cross-protocol redirects let a stream move
        // between http and https.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(BROWSER_KENNUNG)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setAllowCrossProtocolRedirects(true)
        // Fast Zap: mit weniger Vorlauf starten, dafür eher nachpuffern.
        val anlauf = if (fastZap) 500 else 2500
        ExoPlayer.Builder(context, renderer)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http), NachsichtigeExtractorFabrik()))
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(15000, 50000, anlauf, 5000).build())
            .build()
    }
    // Zurück von einer Seite, die der Player geöffnet hat: weiter mit dem Titel, der spielte, an seiner Stelle.
    val gespielt = rememberSaveable { mutableIntStateOf(-1) }
    // gespielt is -1 on a fresh start and holds an index only when saved state is restored, which
    // marks a return from a page the player opened.
    val zurueck = remember { mutableStateOf(gespielt.intValue >= 0) }
    // On such a return the saved index replaces startIndex.
    val s = remember { PlayerZustand(startIndex, startCatchUp).apply { if (zurueck.value) currentIndex.intValue = gespielt.intValue } }
    val tonVersatzMs by einstellungen.tonVersatzMs.collectAsState(initial = 0)
    val lautstaerke by einstellungen.playerVolumePercent.collectAsState(initial = UiSettingsRepository.DEFAULT_PLAYER_VOLUME_PERCENT)
    // The initial "" keeps the "Externer Player" entry hidden until the real setting arrives.
    val externerPaket by einstellungen.externerPlayer.collectAsState(initial = "")
    val vorspannErkennung by einstellungen.vorspannErkennung.collectAsState(initial = false)
    val bildfrequenzAngleichen by einstellungen.bildfrequenzAngleichen.collectAsState(initial = false)
    val hintergrund = remember { HintergrundPause() }
    val messer = remember { BildratenMesser() }
    val fokus = remember { FocusRequester() }
    // The extra buffer lets taste use tryEmit without suspending. When the buffer is full, tryEmit
    // returns false and taste reports the key as not consumed.
    val toggleTasten = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 4) }
    val seekTasten = remember { MutableSharedFlow<Boolean>(extraBufferCapacity = 4) }
    // Holds one pending ON_START, so a start signal is not lost before the collector runs.
    val wiederDa = remember { MutableSharedFlow<Unit>(extraBufferCapacity = 1) }
    // An identity-only token: MenuKeyEvents is claimed with it, and its events are filtered by
    // reference equality.
    val menuOwner = remember { Any() }

    val index = s.currentIndex.intValue
    val kanal = channels.getOrNull(index)
    // A catch-up programme applies only while catchUpForIndex equals the current index, so
    // switching to another index returns to the live stream.
    val catchUp = s.catchUpProgram.value.takeIf { s.catchUpForIndex.intValue == index }
    // Without a channel at index the url is empty, and the load effect then does nothing.
    val url = kanal?.let { k -> catchUp?.let { catchUpUrl(k, it) } ?: k.streamUrl }.orEmpty()
    val contentKey = contentKeys.getOrNull(index).orEmpty()
    // live is false during catch-up even in a live list. isLive keeps describing the list itself,
    // for zapping, the EPG grid and the menu entries.
    val live = isLive && catchUp == null

    // Listener anmelden; beim Verlassen abmelden und den Player freigeben.
    DisposableEffect(player) {
        val listener = PlaybackListener(
            s.zapStartedAt, fastZap, s.autoRetriesUsed, s.endedTrigger, s.playbackStatus, s.audioTracks,
            s.subtitleTracks, s.subtitlesDisabled, s.videoFormatOhneDecoder, player, channels, isLive, scope,
            s.audioGivenUp, s.failedAudioTracks, s.audioGivenUpNotice, s.currentIndex, s.pendingSeekMs, s.retryTrigger,
        )
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    DisposableEffect(player) {
        // The listener receives the counter that the time-jump effect below is keyed on.
        val horcher = ZeitspruengeListener(s.zeitspruenge)
        player.addAnalyticsListener(horcher)
        PlayerScreenAnalyticsListenerEffect(player, horcher)
    }
    DisposableEffect(player) {
        // messer receives frame metadata for each rendered frame, and its bilderJeSekunde feeds
        // the picture info and BildfrequenzAngleichen.
        player.setVideoFrameMetadataListener(messer)
        BildratenDisposable(player, messer)
    }
    // The key is the MutableState object itself, not its value, so this runs once for the screen's
    // lifetime.
    DisposableEffect(s.timeshift) { TimeshiftReleaseDisposable(s.timeshift) }
    DisposableEffect(lifecycleOwner) {
        val beobachter = LifecycleEventObserver { _, event ->
            when (event) {
                // On ON_STOP the player goes to hintergrund. On ON_START the wiederDa signal is
                // sent, and PlaybackResumeCollector decides whether playback resumes.
                Lifecycle.Event.ON_STOP -> hintergrund.anhalten(player)
                Lifecycle.Event.ON_START -> wiederDa.tryEmit(Unit)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(beobachter)
        PlayerScreenLifecycleObserverEffect(lifecycleOwner, beobachter)
    }
    DisposableEffect(menuOwner) {
        // While this screen is composed, menu key events go to menuOwner and are collected below
        // by OverlayFocusCollector.
        MenuKeyEvents.claim(menuOwner)
        PlayerScreenMenuOwnerEffect(menuOwner)
    }
    // Beim Wechsel des Inhalts und beim Verlassen: Fortsetzpunkt sichern.
    DisposableEffect(url) {
        // Each instance captures live, url and contentKey from the composition in which its url
        // appeared. When the url changes, the dispose therefore saves under the previous content.
        PlayerScreenSaveResumeEffect(live, url, player, anbindung.saveResume, contentKey, s.resumeCancelled, anbindung.onWatched)
    }
    LaunchedEffect(player) { pauseOnScreenOff(hintergrund, player) }
    LaunchedEffect(player, live) { wiederDa.collect(PlaybackResumeCollector(lifecycleOwner, hintergrund, player, live)) }
    LaunchedEffect(player) { MenuKeyEvents.events.filter { it === menuOwner }.map { }.collect(OverlayFocusCollector(s.showChannelList, s.epgOverlayOpen, s.epgGridOpen, s.volumeOverlayOpen, s.tonVersatzOverlayOpen, s.audioTrackOverlayOpen, s.subtitleOverlayOpen, s.recordMenuState, s.resumeOffer, s.quickMenuOpen, s.transportFocus, s.quickMenuHighlight)) }
    LaunchedEffect(player) { ColorKey.events.collect(PendingColorCollector(s.pendingColorKey)) }
    LaunchedEffect(player, url) {
        // The toggle and seek collectors restart on each url, so they always see the current live
        // flag and url.
        toggleTasten.collect(PlaybackToggleCollector(live, url, player, context, scope, s.timeshift, s.playerView, s.timeshiftSpielt, s.timeshiftAngehalten, s.timeshiftPausiertSeit, s.resumeOffer, s.isPaused, s.transportVisibleUntil, s.introHintUntil))
    }
    LaunchedEffect(player, url) {
        seekTasten.collect(SeekCollector(live, s.timeshiftSpielt, player, s.resumeOffer, seriesId, s.introEndMs, s.positionMs, s.introSkipUsedAt, s.transportVisibleUntil, s.introHintUntil, anbindung.clearIntroSkip, s.introCandidateMs))
    }
    // The percentage is scaled to ExoPlayer's 0–1 volume, so 80 becomes 0.8.
    LaunchedEffect(lautstaerke) { player.volume = lautstaerke / 100f }
    LaunchedEffect(tonVersatzMs) { versatz.versatzMs = tonVersatzMs }
    // Nach einem Sprung zählt der Ton-Abdruck ab der neuen Stelle.
    DisposableEffect(player) {
        val sprung = object : Player.Listener {
            override fun onPositionDiscontinuity(alt: Player.PositionInfo, neu: Player.PositionInfo, grund: Int) {
                // Only user seeks restart the fingerprint at the new position; other
                // discontinuities leave it counting.
                if (grund == Player.DISCONTINUITY_REASON_SEEK) abdruck.neuAb(neu.positionMs)
            }
        }
        player.addListener(sprung)
        onDispose { player.removeListener(sprung) }
    }

    // Umschalten: neuen Inhalt laden, Zapp-Zeit messen, Fortsetzpunkt und Vorspann holen.
    LaunchedEffect(url) {
        if (url.isBlank()) return@LaunchedEffect
        // A running timeshift is ended first, so the new content does not play from the old
        // recording.
        s.timeshift.value?.let { timeshiftBeenden(url, player, s.timeshift, s.timeshiftSpielt, s.timeshiftAngehalten) }
        // Retry counts, audio fallback and intro data belong to one title, so they are reset
        // before it loads.
        s.zapStartedAt.longValue = SystemClock.elapsedRealtime()
        s.autoRetriesUsed.intValue = 0
        s.failedAudioTracks.intValue = 0
        s.audioGivenUp.value = false
        s.resumeCancelled.value = false
        s.introEndMs.longValue = 0L
        s.introCandidateMs.longValue = 0L
        s.isPaused.value = false
        // Nach dem Umschalten die Infoleiste mit Sender und Sendung kurz zeigen.
        s.transportVisibleUntil.longValue = System.currentTimeMillis() + TRANSPORT_SICHTBAR_MS
        messer.vergessen()
        // weiter is read and cleared in one step, so only the first load after a return skips the
        // offer. gespielt then records this index for the next return.
        val weiter = zurueck.value
        zurueck.value = false
        gespielt.intValue = index
        // A resume point counts only for on-demand titles with a positive position that gesehen
        // does not rate as already watched.
        val angebot = if (live) null else anbindung.loadResume(url)?.takeIf { it.positionMs > 0 && !gesehen(it.positionMs, it.laengeMs) }
        s.resumeOffer.value = angebot.takeUnless { weiter }
        player.setMediaItem(MediaItem.fromUri(url))
        if (weiter && angebot != null) player.seekTo(angebot.positionMs)
        player.prepare()
        // With a fresh offer the player prepares but stays paused until the dialog is answered. On
        // a return, it seeks to the saved point and plays without asking.
        player.playWhenReady = angebot == null || weiter
        abdruck.neuAb(0L)
        // first() reads the detection setting as it is now, and the intro lookup runs only for
        // series episodes that are not live.
        if (live || seriesId == null || !einstellungen.vorspannErkennung.first()) return@LaunchedEffect
        s.introEndMs.longValue = anbindung.loadIntroSkip(seriesId) ?: 0L
        // The eight-second intro hint is skipped when a resume offer is shown.
        if (angebot == null && s.introEndMs.longValue > 0) s.introHintUntil.longValue = System.currentTimeMillis() + 8_000L
        // Gemerkten Vorspann-Abdruck in den ersten zehn Minuten im Ton suchen.
        val gemerkt = anbindung.loadIntroFingerprint(seriesId) ?: return@LaunchedEffect
        // The loop checks every 5 s during the first ten minutes of the title. The match offset is
        // relative to the first recorded audio, so abdruck.startMs is added to it. If playback
        // never passes ten minutes, polling goes on until the url changes.
        while (player.currentPosition < 600_000L) {
            delay(5_000)
            val ende = fingerprintMatch(gemerkt, abdruck.abdruck()) ?: continue
            s.introEndMs.longValue = abdruck.startMs + ende
            // The hint is shown only if the intro end still lies ahead.
            if (player.currentPosition < s.introEndMs.longValue) s.introHintUntil.longValue = System.currentTimeMillis() + 8_000L
            break
        }
    }
    // Automatischer Versuch nach einem Fehler: neu laden, VOD an der alten Stelle.
    LaunchedEffect(s.retryTrigger.intValue) {
        // 0 is the initial value, so the effect does nothing until a retry has actually been
        // requested.
        if (s.retryTrigger.intValue == 0 || url.isBlank()) return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(url))
        // pendingSeekMs is used once and cleared. Only positive values seek, so live reloads start
        // at the default position.
        val stelle = s.pendingSeekMs.value
        if (stelle > 0) player.seekTo(stelle)
        s.pendingSeekMs.value = 0L
        player.prepare()
        player.play()
    }
    // Wachhund: steht das Bild beim Spielen WACHHUND_MS lang, den Titel neu laden (WACHHUND_RUNDEN mal), dann nur melden.
    LaunchedEffect(player, url) {
        // runde counts reloads for this url and resets only when the url changes. lief records
        // whether playback moved since the last reload, and gemeldet stops repeated reports.
        var runde = 0
        var lief = false
        var gemeldet = false
        var stelle = 0L
        var bilder: Int? = null
        var seit = SystemClock.elapsedRealtime()
        while (true) {
            delay(1_000)
            val jetzt = SystemClock.elapsedRealtime()
            // Bilder zählen nur, wo ein Video-Dekoder läuft: läuft die Stelle ohne neue Bilder weiter, steht nur das Bild.
            val gezaehlt = player.videoDecoderCounters?.apply { ensureUpdated() }?.renderedOutputBufferCount
            // A picture counts as frozen when the position advances while the rendered frame count
            // stays the same. Without a video decoder the count is null and only a stopped
            // position counts.
            val nurBild = player.currentPosition != stelle && gezaehlt != null && gezaehlt == bilder
            val steht = player.currentPosition == stelle || nurBild
            stelle = player.currentPosition
            bilder = gezaehlt
            // Only a player that is meant to play, while buffering or ready, is watched; pauses
            // and ended playback reset the timer.
            val soll = player.playWhenReady && (player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY)
            if (!soll || !steht) {
                lief = lief || soll
                gemeldet = false
                seit = jetzt
                continue
            }
            // Each standstill resets seit after acting. With a frozen picture: after 5 s comes
            // reload 1 of 2, after another 5 s reload 2, and after another 5 s a single report.
            // After that nothing more happens until playback moves again.
            if (gemeldet || jetzt - seit < WACHHUND_MS) continue
            val tat = if (runde < WACHHUND_RUNDEN) WachhundTat.NeuLaden(nurBild, jetzt - seit, !lief, ++runde, WACHHUND_RUNDEN)
            else WachhundTat.Melden(nurBild, jetzt - seit)
            FreezeDiagnostics.record(FreezeEvent(System.currentTimeMillis(), kanal?.name.orEmpty(), nurBild, tat.stillstandMs, tat is WachhundTat.NeuLaden))
            gemeldet = tat is WachhundTat.Melden
            seit = jetzt
            if (tat is WachhundTat.NeuLaden) {
                lief = false
                // On-demand titles reload at the frozen position, raised to at least 1 ms so the
                // retry effect still seeks. Live reloads go to the default position.
                s.pendingSeekMs.value = if (live) 0L else stelle.coerceAtLeast(1L)
                s.retryTrigger.intValue++
            }
        }
    }
    // Ende: im Timeshift zurück zu Live, bei Folgen und Filmen weiter zum nächsten Eintrag.
    LaunchedEffect(s.endedTrigger.intValue) {
        // Ending a timeshift returns to live. In on-demand lists the next entry starts, while the
        // last entry and live lists simply stop.
        if (s.endedTrigger.intValue == 0) return@LaunchedEffect
        when {
            s.timeshift.value != null -> timeshiftBeenden(url, player, s.timeshift, s.timeshiftSpielt, s.timeshiftAngehalten)
            !isLive && index + 1 < channels.size -> s.currentIndex.intValue = index + 1
        }
    }
    // Zeitsprung im Ton: zurücksetzen, nach ZEITSPRUNG_PRUEF_MS prüfen, ob frisch geladen werden muss.
    LaunchedEffect(s.zeitspruenge.intValue) {
        val jetzt = SystemClock.elapsedRealtime()
        // Jumps within ZEITSPRUNG_SPERRE_MS of the last one are ignored. The initial value of
        // minus that interval lets the first jump through even shortly after boot.
        if (s.zeitspruenge.intValue == 0 || jetzt - s.letzterZeitsprung.longValue < ZEITSPRUNG_SPERRE_MS) return@LaunchedEffect
        s.letzterZeitsprung.longValue = jetzt
        val bilderVorher = player.videoDecoderCounters?.apply { ensureUpdated() }?.renderedOutputBufferCount
        val positionVorher = player.currentPosition
        // Live streams jump to the default live position, while on-demand titles are re-seeked to
        // the same position to reset decoding.
        if (live) player.seekToDefaultPosition() else player.seekTo(positionVorher)
        delay(ZEITSPRUNG_PRUEF_MS)
        val nach = NachSprung(
            laedt = player.playbackState == Player.STATE_BUFFERING,
            spielt = player.isPlaying,
            bilderVorher = bilderVorher,
            bilderJetzt = player.videoDecoderCounters?.apply { ensureUpdated() }?.renderedOutputBufferCount,
            positionVorher = positionVorher,
            positionJetzt = player.currentPosition,
        )
        // nachSprungNeuLaden compares the two snapshots, and a reload goes through the same retry
        // path as an error.
        if (nachSprungNeuLaden(nach)) s.retryTrigger.intValue++
    }
    // Uhr für Transportleiste, Hinweise und EPG.
    LaunchedEffect(Unit) {
        while (true) {
            // now and positionMs tick once a second, so time-based notices, the transport and the
            // position text update at that rate.
            s.now.longValue = System.currentTimeMillis()
            s.positionMs.longValue = player.currentPosition
            delay(1_000)
        }
    }
    // Keyed by the text, so a different message restarts the six seconds, while the same text
    // again does not.
    LaunchedEffect(s.meldung.value) {
        if (s.meldung.value != null) { delay(6_000); s.meldung.value = null }
    }
    LaunchedEffect(s.audioGivenUpNotice.value) {
        if (s.audioGivenUpNotice.value) { delay(5_000); s.audioGivenUpNotice.value = false }
    }
    // Farbtasten: Rot Aufnahme, Grün Tonspur, Gelb Untertitel, Blau Programmführer.
    LaunchedEffect(s.pendingColorKey.value, kanal) {
        val taste = s.pendingColorKey.value ?: return@LaunchedEffect
        // The key is consumed before the channel check, so a colour key pressed without a channel
        // is dropped.
        s.pendingColorKey.value = null
        kanal ?: return@LaunchedEffect
        when (taste) {
            ColorKey.RED -> s.recordMenuState.value = RecordMenuState.Options
            ColorKey.GREEN -> s.audioTrackOverlayOpen.value = true
            ColorKey.YELLOW -> s.subtitleOverlayOpen.value = true
            // Blue opens the EPG grid only in live lists.
            ColorKey.BLUE -> if (isLive) s.oeffneGrid(index)
        }
    }
    LaunchedEffect(Unit) { fokus.requestFocus() }
    BildfrequenzAngleichen(an = bildfrequenzAngleichen) { messer.bilderJeSekunde }
    // The frame rate is counted only while the info bar or EPG overlay is visible, and counting
    // restarts for each url.
    val gezaehlt by rememberGezaehlteBildrate(player, aktiv = s.epgOverlayOpen.value || s.transportSichtbar(), schluessel = url)

    fun aktion(a: QuickMenuAction) {
        // The quick menu closes before every action, including when there is no channel and
        // nothing else happens.
        s.quickMenuOpen.value = false
        val k = kanal ?: return
        when (a) {
            QuickMenuAction.AudioTrack -> s.audioTrackOverlayOpen.value = true
            QuickMenuAction.Subtitles -> s.subtitleOverlayOpen.value = true
            QuickMenuAction.Channels -> s.showChannelList.value = true
            QuickMenuAction.Epg -> s.oeffneGrid(index)
            QuickMenuAction.Record -> s.recordMenuState.value = RecordMenuState.Options
            QuickMenuAction.ZuLive -> timeshiftBeenden(k.streamUrl, player, s.timeshift, s.timeshiftSpielt, s.timeshiftAngehalten)
            QuickMenuAction.TonVersatz -> s.tonVersatzOverlayOpen.value = true
            QuickMenuAction.Volume -> s.volumeOverlayOpen.value = true
            QuickMenuAction.IntroMark -> seriesId?.let {
                // The intro end is the detected candidate if one exists, otherwise the current
                // position.
                val ende = s.introCandidateMs.longValue.takeIf { c -> c > 0 } ?: player.currentPosition
                anbindung.saveIntroSkip(it, ende)
                s.introEndMs.longValue = ende
                // Die letzten Sekunden vor dem Vorspann-Ende als Abdruck für die nächsten Folgen.
                val fenster = abdruck.abdruck()
                // bis is the index of the fingerprint window in which the intro ends. The
                // ABDRUCK_FENSTER windows just before it are stored, and only when that many
                // windows have been recorded since startMs.
                val bis = ((ende - abdruck.startMs) / IntroFingerprint.FENSTER_MS).toInt()
                if (vorspannErkennung && bis in IntroFingerprint.ABDRUCK_FENSTER..fenster.size) {
                    anbindung.saveIntroFingerprint(it, fenster.copyOfRange(bis - IntroFingerprint.ABDRUCK_FENSTER, bis))
                }
            }
            QuickMenuAction.IntroForget -> {
                anbindung.clearIntroSkip(seriesId)
                s.introEndMs.longValue = 0L
            }
            QuickMenuAction.Extern -> s.externAktiv.value = true
            is QuickMenuAction.Zeitversatz -> s.transportVisibleUntil.longValue = System.currentTimeMillis() + TRANSPORT_SICHTBAR_MS
            // These actions go to the caller with the channel and the url currently playing.
            QuickMenuAction.Favorite, is QuickMenuAction.ExtraFavorite, QuickMenuAction.EinsUndEins, QuickMenuAction.Settings,
            QuickMenuAction.Exit, QuickMenuAction.Cinema, QuickMenuAction.Leinwand, QuickMenuAction.Stereo3d,
            QuickMenuAction.SitzSchild -> anbindung.onAktion(a, k, url)
        }
    }

    // Links/rechts im Lautstärke- oder Versatz-Overlay.
    fun stellen(schritt: Int) {
        scope.launch {
            // The steps are 5 % of volume and 25 ms of offset, added to the last collected value.
            // A value of 80 with a press of right stores 85.
            if (s.volumeOverlayOpen.value) einstellungen.setPlayerVolumePercent(lautstaerke + 5 * schritt)
            else einstellungen.setTonVersatzMs(tonVersatzMs + 25 * schritt)
        }
    }

    // The list is rebuilt on every composition. The quick-menu highlight indexes it, so entries
    // that appear or disappear shift the rows below them.
    val eintraege = buildList {
        // The audio track entry appears only when there is a choice, meaning more than one track.
        if (s.audioTracks.value.size > 1) add("Tonspur" to QuickMenuAction.AudioTrack)
        if (s.subtitleTracks.value.isNotEmpty()) add("Untertitel" to QuickMenuAction.Subtitles)
        if (isLive) {
            add("Senderliste" to QuickMenuAction.Channels)
            add("Programmführer" to QuickMenuAction.Epg)
        }
        if (s.timeshift.value != null) {
            add("Zurück zu Live" to QuickMenuAction.ZuLive)
            // versatz is the delay behind real time in whole seconds; multiplying by 1000 feeds
            // zeitText.
            val versatz = (System.currentTimeMillis() - s.timeshiftStart(player)) / 1000
            add("Zeitversatz −${zeitText(versatz * 1000)}".let { it to QuickMenuAction.Zeitversatz(it) })
        }
        add((if (live) "Aufnehmen" else "Herunterladen") to QuickMenuAction.Record)
        if (anbindung.kino) {
            add("Kino" to QuickMenuAction.Cinema)
            add("Gebogene Leinwand" to QuickMenuAction.Leinwand)
            add("Stereo-3D" to QuickMenuAction.Stereo3d)
            add("Kino mit Sitzschild" to QuickMenuAction.SitzSchild)
        }
        add("Lautstärke" to QuickMenuAction.Volume)
        add("Ton-Versatz" to QuickMenuAction.TonVersatz)
        if (!live && seriesId != null) {
            add("Vorspann-Ende markieren" to QuickMenuAction.IntroMark)
            if (s.introEndMs.longValue > 0) add("Vorspann vergessen" to QuickMenuAction.IntroForget)
        }
        if (isLive) {
            if (anbindung.favoriten) add("Favorit" to QuickMenuAction.Favorite)
            anbindung.extraListen.forEachIndexed { i, name -> add("Liste „$name“" to QuickMenuAction.ExtraFavorite(i)) }
            add("1&1 TV" to QuickMenuAction.EinsUndEins)
        }
        if (externerPaket.isNotBlank()) add("Externer Player" to QuickMenuAction.Extern)
        add("Einstellungen" to QuickMenuAction.Settings)
        add("Beenden" to QuickMenuAction.Exit)
    }

    // The external player's start screen replaces the whole player UI. The ExoPlayer stays alive
    // and is paused once the external app starts.
    if (s.externAktiv.value && kanal != null) {
        ExternerStartScreen(
            paket = externerPaket,
            appName = ExternerPlayer.nameVon(context, externerPaket) ?: externerPaket,
            url = url,
            titel = kanal.name,
            contentKey = contentKey.takeIf { !live && it.isNotBlank() },
            startPositionMs = if (live) null else player.currentPosition.takeIf { it > 0 },
            loadResume = anbindung.loadResume,
            saveResume = anbindung.saveResume,
            onWatched = anbindung.onWatched,
            onGestartet = {
                player.pause()
                // Den Fortsetzpunkt schreibt jetzt der externe Player.
                s.resumeCancelled.value = !live
            },
            onNichtDa = { s.externAktiv.value = false },
            onFertig = {
                s.externAktiv.value = false
                s.resumeCancelled.value = false
                if (!live) scope.launch { anbindung.loadResume(url)?.let { player.seekTo(it.positionMs) } }
            },
        )
        return
    }

    // Only key-down events reach taste. Its result decides whether the event is consumed or passed
    // on.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(fokus)
            .focusable()
            .onPreviewKeyEvent { e ->
                e.type == KeyEventType.KeyDown &&
                    s.taste(e.key.nativeKeyCode, eintraege, channels, epgByChannel, live, isLive, player, toggleTasten, seekTasten, ::aktion, ::stellen)
            },
    ) {
        // The built-in controller is off because every control is drawn by these composables. The
        // view is stored in s.playerView for the timeshift toggle.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player; s.playerView.value = this } },
            modifier = Modifier.fillMaxSize(),
        )
        // The picture info uses the higher of the metadata frame rate and the counted frame rate.
        PlayerHinweise(s, kanal, catchUp, live, player, bildInfoText(player.videoFormat, player.audioFormat, maxOf(messer.bilderJeSekunde, gezaehlt)), epgByChannel, fokus)
        PlayerOverlays(s, eintraege, channels, epgByChannel, tonVersatzMs, lautstaerke, kanal, live, url, player, scope, ::aktion, ::stellen)
    }
}

/** Alle Zustände des Bildschirms, die Listener, Sammler und Overlays gemeinsam lesen und schreiben. */
internal class PlayerZustand(startIndex: Int, startCatchUp: EpgProgram?) {
    val currentIndex = mutableIntStateOf(startIndex)
    /**
     * -1 means no catch-up programme applies to any index.
     */
    val catchUpForIndex = mutableIntStateOf(if (startCatchUp != null) startIndex else -1)
    val catchUpProgram = mutableStateOf(startCatchUp)
    val playbackStatus = mutableStateOf<PlaybackStatus>(PlaybackStatus.Buffering)
    val zapStartedAt = mutableLongStateOf(0L)
    val autoRetriesUsed = mutableIntStateOf(0)
    val endedTrigger = mutableIntStateOf(0)
    val retryTrigger = mutableIntStateOf(0)
    val pendingSeekMs = mutableStateOf(0L)
    val audioTracks = mutableStateOf<List<AudioTrackOption>>(emptyList())
    val subtitleTracks = mutableStateOf<List<AudioTrackOption>>(emptyList())
    /**
     * Starts true, so the "Aus" row carries the check mark until a subtitle is chosen.
     */
    val subtitlesDisabled = mutableStateOf(true)
    val videoFormatOhneDecoder = mutableStateOf<String?>(null)
    val audioGivenUp = mutableStateOf(false)
    val failedAudioTracks = mutableIntStateOf(0)
    val audioGivenUpNotice = mutableStateOf(false)
    val timeshift = mutableStateOf<TimeshiftAufnahme?>(null)
    val playerView = mutableStateOf<PlayerView?>(null)
    val timeshiftSpielt = mutableStateOf(false)
    val timeshiftAngehalten = mutableStateOf(false)
    val timeshiftPausiertSeit = mutableLongStateOf(0L)
    val resumeOffer = mutableStateOf<ResumePoint?>(null)
    val resumeCancelled = mutableStateOf(false)
    val isPaused = mutableStateOf(false)
    val transportVisibleUntil = mutableLongStateOf(0L)
    /**
     * Null when no transport control has focus.
     */
    val transportFocus = mutableStateOf<Int?>(null)
    val introHintUntil = mutableLongStateOf(0L)
    val introEndMs = mutableLongStateOf(0L)
    val introSkipUsedAt = mutableLongStateOf(0L)
    val introCandidateMs = mutableLongStateOf(0L)
    val positionMs = mutableLongStateOf(0L)
    val now = mutableLongStateOf(System.currentTimeMillis())
    val zeitspruenge = mutableIntStateOf(0)
    /**
     * Starts one lock interval in the past, so the first time jump is never suppressed.
     */
    val letzterZeitsprung = mutableLongStateOf(-ZEITSPRUNG_SPERRE_MS)
    val showChannelList = mutableStateOf(false)
    val channelListHighlight = mutableIntStateOf(0)
    val epgOverlayOpen = mutableStateOf(false)
    val epgGridOpen = mutableStateOf(false)
    val gridChannelIndex = mutableIntStateOf(0)
    val gridSelectedTime = mutableLongStateOf(0L)
    val volumeOverlayOpen = mutableStateOf(false)
    val tonVersatzOverlayOpen = mutableStateOf(false)
    val audioTrackOverlayOpen = mutableStateOf(false)
    val subtitleOverlayOpen = mutableStateOf(false)
    val trackHighlight = mutableIntStateOf(0)
    val recordMenuState = mutableStateOf<RecordMenuState>(RecordMenuState.Closed)
    val recordZeit = mutableStateOf("")
    val quickMenuOpen = mutableStateOf(false)
    val quickMenuHighlight = mutableIntStateOf(0)
    val pendingColorKey = mutableStateOf<ColorKey?>(null)
    val externAktiv = mutableStateOf(false)
    /** Rückmeldung des Aufnahme-Menüs, eine Weile angezeigt. */
    val meldung = mutableStateOf<String?>(null)

    /**
     * Depends on now, so the transport hides within a second after its deadline.
     */
    fun transportSichtbar() = now.longValue < transportVisibleUntil.longValue

    fun oeffneGrid(index: Int) {
        gridChannelIndex.intValue = index
        // The grid starts on the given channel at the current time.
        gridSelectedTime.longValue = System.currentTimeMillis()
        epgGridOpen.value = true
    }

    /** Beginn der Timeshift-Aufnahme, gemessen an der Pause. */
    fun timeshiftStart(player: ExoPlayer): Long =
        if (timeshiftSpielt.value) System.currentTimeMillis() - (player.duration.coerceAtLeast(0) - player.currentPosition).coerceAtLeast(0)
        else timeshiftPausiertSeit.longValue

    /** Offene Overlays schließen; false, wenn keins offen war. */
    fun schliesseOverlay(): Boolean {
        // All open overlay flags are cleared together. The record menu is closed as well, and
        // closing it alone also counts as handled.
        val offen = listOf(quickMenuOpen, showChannelList, epgOverlayOpen, epgGridOpen, volumeOverlayOpen, tonVersatzOverlayOpen, audioTrackOverlayOpen, subtitleOverlayOpen)
            .filter { it.value }
        offen.forEach { it.value = false }
        if (recordMenuState.value != RecordMenuState.Closed) {
            recordMenuState.value = RecordMenuState.Closed
            return true
        }
        return offen.isNotEmpty()
    }

    /** Tasten des Bildschirms; true, wenn sie hier verbraucht wurde. */
    fun taste(
        code: Int,
        eintraege: List<Pair<String, QuickMenuAction>>,
        channels: List<Channel>,
        epgByChannel: Map<String, List<EpgProgram>>,
        live: Boolean,
        isLive: Boolean,
        player: ExoPlayer,
        toggleTasten: MutableSharedFlow<Unit>,
        seekTasten: MutableSharedFlow<Boolean>,
        aktion: (QuickMenuAction) -> Unit,
        stellen: (Int) -> Unit,
    ): Boolean {
        val hoch = code == AndroidKeyEvent.KEYCODE_DPAD_UP
        val runter = code == AndroidKeyEvent.KEYCODE_DPAD_DOWN
        val links = code == AndroidKeyEvent.KEYCODE_DPAD_LEFT
        val rechts = code == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
        val ok = code == AndroidKeyEvent.KEYCODE_DPAD_CENTER || code == AndroidKeyEvent.KEYCODE_ENTER
        val zurueck = code == AndroidKeyEvent.KEYCODE_BACK || code == AndroidKeyEvent.KEYCODE_ESCAPE
        // Moves the highlight by one and wraps with mod. With 5 rows, up from 0 gives 4. With zero
        // rows the highlight stays unchanged.
        fun blaettern(stand: androidx.compose.runtime.MutableIntState, anzahl: Int) {
            if (anzahl > 0) stand.intValue = (stand.intValue + (if (hoch) -1 else 1)).mod(anzahl)
        }
        // Back always closes overlays first. When nothing was open, it returns false so the key is
        // passed on.
        if (zurueck) return schliesseOverlay()
        when {
            // While the resume dialog is shown, keys stay unconsumed so the focused buttons
            // receive them.
            resumeOffer.value != null -> return false
            quickMenuOpen.value -> {
                if (hoch || runter) blaettern(quickMenuHighlight, eintraege.size)
                if (ok) eintraege.getOrNull(quickMenuHighlight.intValue)?.let { aktion(it.second) }
                return true
            }
            showChannelList.value -> {
                if (hoch || runter) blaettern(channelListHighlight, channels.size)
                if (ok) {
                    catchUpForIndex.intValue = -1
                    currentIndex.intValue = channelListHighlight.intValue
                    showChannelList.value = false
                }
                return true
            }
            epgGridOpen.value -> {
                if (hoch || runter) blaettern(gridChannelIndex, channels.size)
                // Left and right move the selected time to the next or previous programme of the
                // highlighted channel.
                if (links || rechts) gridSelectedTime.longValue = naechsteSendung(channels.getOrNull(gridChannelIndex.intValue), epgByChannel, gridSelectedTime.longValue, rechts)
                if (ok) activateGridSelection(channels, gridChannelIndex, epgByChannel, gridSelectedTime, now, currentIndex, catchUpForIndex, catchUpProgram, epgGridOpen)
                return true
            }
            audioTrackOverlayOpen.value || subtitleOverlayOpen.value -> {
                val spuren = if (audioTrackOverlayOpen.value) audioTracks.value else listOf(null) + subtitleTracks.value
                if (hoch || runter) blaettern(trackHighlight, spuren.size)
                if (ok) {
                    waehleSpur(player, audioTrackOverlayOpen.value, spuren.getOrNull(trackHighlight.intValue))
                    audioTrackOverlayOpen.value = false
                    subtitleOverlayOpen.value = false
                }
                return true
            }
            volumeOverlayOpen.value || tonVersatzOverlayOpen.value -> {
                if (links || rechts) stellen(if (rechts) 1 else -1)
                if (ok) { volumeOverlayOpen.value = false; tonVersatzOverlayOpen.value = false }
                return true
            }
            // The record menu handles its own keys.
            recordMenuState.value == RecordMenuState.Options -> return false
            recordMenuState.value == RecordMenuState.EnteringTime -> return false
        }
        return when {
            // OK toggles playback only outside live lists; in a live list it falls through to the
            // EPG overlay below. Each emit branch returns tryEmit's result.
            code == AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == AndroidKeyEvent.KEYCODE_MEDIA_PLAY ||
                code == AndroidKeyEvent.KEYCODE_MEDIA_PAUSE || (ok && !isLive) -> toggleTasten.tryEmit(Unit)
            // Left and right seek in on-demand titles and in a playing timeshift; otherwise they
            // are not consumed here.
            code == AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD || (rechts && (!live || timeshiftSpielt.value)) -> seekTasten.tryEmit(true)
            code == AndroidKeyEvent.KEYCODE_MEDIA_REWIND || (links && (!live || timeshiftSpielt.value)) -> seekTasten.tryEmit(false)
            ok -> { epgOverlayOpen.value = !epgOverlayOpen.value; true }
            // Zapping wraps around: with 50 channels, up from index 0 goes to 49. The catch-up is
            // cleared so the new channel plays live.
            isLive && (hoch || runter || code == AndroidKeyEvent.KEYCODE_CHANNEL_UP || code == AndroidKeyEvent.KEYCODE_CHANNEL_DOWN) -> {
                val schritt = if (hoch || code == AndroidKeyEvent.KEYCODE_CHANNEL_UP) -1 else 1
                if (channels.isNotEmpty()) {
                    catchUpForIndex.intValue = -1
                    currentIndex.intValue = (currentIndex.intValue + schritt).mod(channels.size)
                }
                true
            }
            code == AndroidKeyEvent.KEYCODE_INFO -> { epgOverlayOpen.value = !epgOverlayOpen.value; true }
            else -> false
        }
    }
}

/** Ton- oder Untertitelspur wählen; null bei Untertiteln schaltet sie ab. */
internal fun waehleSpur(player: ExoPlayer, ton: Boolean, spur: AudioTrackOption?) {
    // Disabling the type turns the track off. Choosing a track enables the type again and
    // overrides it with that track's group and index.
    val typ = if (ton) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    val p = player.trackSelectionParameters.buildUpon()
    player.trackSelectionParameters = if (spur == null) {
        p.setTrackTypeDisabled(typ, true).build()
    } else {
        p.setTrackTypeDisabled(typ, false).setOverrideForType(TrackSelectionOverride(spur.group, spur.indexInGroup)).build()
    }
}

/** m:ss oder h:mm:ss. */
internal fun zeitText(ms: Long): String {
    // Negative times are clamped to 0. 59999 ms reads "0:59" and 3725000 ms reads "1:02:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
