/*
 * The app's navigation graph: one NavHost with a destination per route of Routes, the back key
 * handling (NavBackHandler collects BackKeyEvents), the menu key (opens the menu while no screen
 * holds it) and the exit dialog. Settings pages read and write UiSettingsRepository. The fixed
 * composable lambdas (dialog labels, the parameterless pages) live in
 * ComposableSingletons$NavGraphKt; every other lambda here captures graph state (a composable
 * lambda here that captures nothing would make the compiler generate that class a second time).
 */
package de.mireria.iptvplayer.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.mireria.iptvplayer.data.net.Nachricht
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.screens.CrashLogScreen
import de.mireria.iptvplayer.ui.screens.FeedbackScreen
import de.mireria.iptvplayer.ui.screens.KindersicherungScreen
import de.mireria.iptvplayer.ui.screens.Support
import de.mireria.iptvplayer.ui.screens.VersionScreen
import de.mireria.iptvplayer.ui.screens.DarstellungScreen
import de.mireria.iptvplayer.ui.screens.DiagnoseScreen
import de.mireria.iptvplayer.ui.screens.KinoraumScreen
import de.mireria.iptvplayer.ui.screens.MenuScreen
import de.mireria.iptvplayer.ui.screens.WiedergabeScreen
import de.mireria.iptvplayer.ui.screens.ZapZeitScreen
import de.mireria.iptvplayer.ui.theme.infoleistenVerlauf
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.ZapDiagnostics
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

private typealias Fest = `ComposableSingletons$NavGraphKt`

@Composable
fun NavGraph(
    einstellungen: UiSettingsRepository,
    navController: NavHostController = rememberNavController(),
) {
    val activity = LocalActivity.current
    val kontext = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Settings are written in the graph's scope, so a change finishes even when its page closes.
    val scope = rememberCoroutineScope()
    val currentBackStackEntry = navController.currentBackStackEntryAsState()
    val isSearchFocused = remember { mutableStateOf(false) }
    val launcherEinstieg = remember { mutableStateOf<String?>(null) }
    val showExitConfirm = remember { mutableStateOf(false) }
    // Vom Support-Dienst: ein neueres Update und die nächste ungelesene Antwort auf einen Bericht,
    // beim Start und dann alle 15 Minuten abgefragt.
    val updateAngebot = remember { mutableStateOf<SupportApi.Update?>(null) }
    val antwort = remember { mutableStateOf<Nachricht?>(null) }

    LaunchedEffect(navController) {
        BackKeyEvents.events.collect(
            NavBackHandler(
                focusManager, navController, activity, isSearchFocused, currentBackStackEntry,
                launcherEinstieg, showExitConfirm,
            ),
        )
    }
    // Ein Menü-Druck, den kein Screen für sich beansprucht, öffnet das Menü.
    LaunchedEffect(navController) {
        MenuKeyEvents.events.filter { it == null }.collect {
            navController.navigate(Routes.MENU) { launchSingleTop = true }
        }
    }

    val zapMessungen by ZapDiagnostics.messungen.collectAsState()
    val abstuerze by CrashDiagnostics.eintraege.collectAsState()
    val pinHash by einstellungen.parentalPinHash.collectAsState(null)

    // Start: das Menü, bis die Zugangsdaten-Seiten (catalogue) ihren Startpunkt mitbringen.
    NavHost(navController = navController, startDestination = Routes.MENU) {
        composable(Routes.MENU) {
            MenuScreen(
                onOpenWiedergabe = { navController.navigate(Routes.WIEDERGABE) },
                onOpenDarstellung = { navController.navigate(Routes.DARSTELLUNG) },
                onOpenLines = {},
                onOpenKinoraum = { navController.navigate(Routes.KINORAUM) },
                onOpenDiagnose = { navController.navigate(Routes.DIAGNOSE) },
                onOpenAnleitungExtern = { navController.navigate(Routes.ANLEITUNG_EXTERN) },
                parentalLockActive = pinHash != null,
                // Pages of the recordings, favourites, lock, version and feedback issue.
                onOpenVersion = { navController.navigate(Routes.VERSION) },
                onOpenFavoritesLists = {},
                onOpenRecordings = {},
                onOpenCategoryOrder = {},
                onOpenParentalLock = { navController.navigate(Routes.PARENTAL_LOCK) },
                onOpenFeedback = { navController.navigate(Routes.DIAG_FEEDBACK) },
            )
        }
        composable(Routes.WIEDERGABE) {
            val externerPlayer by einstellungen.externerPlayer.collectAsState("")
            val fastZap by einstellungen.fastZap.collectAsState(true)
            val tonVersatzMs by einstellungen.tonVersatzMs.collectAsState(0)
            val vorspannErkennung by einstellungen.vorspannErkennung.collectAsState(true)
            val bildfrequenzAngleichen by einstellungen.bildfrequenzAngleichen.collectAsState(false)
            val videoTunneling by einstellungen.videoTunneling.collectAsState(false)
            WiedergabeScreen(
                externerPlayer = externerPlayer,
                onExternerPlayerChange = { scope.launch { einstellungen.setExternerPlayer(it) } },
                onOpenAnleitungExtern = { navController.navigate(Routes.ANLEITUNG_EXTERN) },
                fastZap = fastZap,
                onFastZapChange = { scope.launch { einstellungen.setFastZap(it) } },
                tonVersatzMs = tonVersatzMs,
                onTonVersatzMsChange = { scope.launch { einstellungen.setTonVersatzMs(it) } },
                vorspannErkennung = vorspannErkennung,
                onVorspannErkennungChange = { scope.launch { einstellungen.setVorspannErkennung(it) } },
                bildfrequenzAngleichen = bildfrequenzAngleichen,
                onBildfrequenzAngleichenChange = { scope.launch { einstellungen.setBildfrequenzAngleichen(it) } },
                videoTunneling = videoTunneling,
                onVideoTunnelingChange = { scope.launch { einstellungen.setVideoTunneling(it) } },
            )
        }
        composable(Routes.DARSTELLUNG) {
            val prozent by einstellungen.rowFocusScalePercent.collectAsState(UiSettingsRepository.DEFAULT_ROW_FOCUS_SCALE_PERCENT)
            val fokusFarbe by einstellungen.fokusFarbe.collectAsState(0)
            val infoleisteFarbe by einstellungen.infoleisteFarbe.collectAsState(1)
            val infoleisteVerlauf by einstellungen.infoleisteVerlauf.collectAsState("")
            DarstellungScreen(
                focusScalePercent = prozent,
                onFocusScalePercentChange = { scope.launch { einstellungen.setRowFocusScalePercent(it) } },
                fokusFarbe = fokusFarbe,
                onFokusFarbeChange = { scope.launch { einstellungen.setFokusFarbe(it) } },
                infoleisteFarbe = infoleisteFarbe,
                onInfoleisteFarbeChange = { scope.launch { einstellungen.setInfoleisteFarbe(it) } },
                infoleisteVerlauf = infoleistenVerlauf(infoleisteVerlauf),
                onInfoleisteVerlaufChange = { scope.launch { einstellungen.setInfoleisteVerlauf(it.name) } },
            )
        }
        composable(Routes.KINORAUM) {
            val roomName by einstellungen.roomName.collectAsState("")
            val roomCode by einstellungen.roomCode.collectAsState("")
            KinoraumScreen(
                roomName = roomName,
                onRoomNameChange = { scope.launch { einstellungen.setRoomName(it) } },
                roomCode = roomCode,
                onRoomCodeChange = { scope.launch { einstellungen.setRoomCode(it) } },
            )
        }
        composable(Routes.ANLEITUNG_EXTERN, content = Fest.`lambda$-881252699`)
        composable(Routes.DIAGNOSE) {
            DiagnoseScreen(
                onOpenZapTime = { navController.navigate(Routes.DIAG_ZAP_TIME) },
                onOpenFreezeLog = { navController.navigate(Routes.DIAG_FREEZE_LOG) },
                onOpenPlaybackErrors = { navController.navigate(Routes.DIAG_PLAYBACK_ERRORS) },
                onOpenSpeicher = { navController.navigate(Routes.DIAG_SPEICHER) },
                onOpenCrashLog = { navController.navigate(Routes.DIAG_CRASH_LOG) },
                onOpenKeyDiagnostics = { navController.navigate(Routes.DIAG_KEYS) },
            )
        }
        composable(Routes.DIAG_ZAP_TIME) { ZapZeitScreen(zapMessungen) }
        composable(Routes.DIAG_FREEZE_LOG, content = Fest.`lambda$-1511455575`)
        composable(Routes.DIAG_SPEICHER, content = Fest.`lambda$1552219178`)
        composable(Routes.DIAG_PLAYBACK_ERRORS, content = Fest.`lambda$2065969218`)
        composable(Routes.DIAG_CRASH_LOG) { CrashLogScreen(abstuerze) }
        composable(Routes.DIAG_KEYS, content = Fest.`lambda$834676675`)

        // Lines and catalogue (catalogue issue): lines, add_line, line_entry_server, media_type,
        // browse, live_channels, vod_list, series_list, series_detail, einsundeins.

        // Player (player issue): player.

        // Recordings, lock, favourites, version, feedback (records issue).
        composable(Routes.PARENTAL_LOCK) { KindersicherungScreen(einstellungen) }
        composable(Routes.VERSION) {
            VersionScreen(Support.version(kontext)) { Support.neueresUpdate(kontext).also { updateAngebot.value = it } }
        }
        composable(Routes.DIAG_FEEDBACK) { FeedbackScreen(Support.geraeteKennung(kontext), Support.version(kontext)) }
    }

    LaunchedEffect(Unit) {
        while (true) {
            runCatching { antwort.value = antwort.value ?: SupportApi.antworten(Support.geraeteKennung(kontext)).firstOrNull() }
            runCatching { updateAngebot.value = Support.neueresUpdate(kontext) }
            delay(15 * 60_000L)
        }
    }
    updateAngebot.value?.let { angebot ->
        AlertDialog(
            onDismissRequest = { updateAngebot.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateAngebot.value = null
                        runCatching {
                            kontext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(angebot.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    content = Fest.`lambda$-1177202466`,
                )
            },
            dismissButton = {
                TextButton(onClick = { updateAngebot.value = null }, content = Fest.`lambda$-2007856100`)
            },
            title = Fest.`lambda$-2068653922`,
            text = { Text("Version ${angebot.version} ist da (installiert: ${Support.version(kontext)}).") },
        )
    }
    antwort.value?.let { nachricht ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        antwort.value = null
                        scope.launch { runCatching { SupportApi.antwortGelesen(nachricht.id) } }
                    },
                    content = Fest.`lambda$664861215`,
                )
            },
            title = Fest.`lambda$1073242591`,
            text = { Text(nachricht.text) },
        )
    }

    if (showExitConfirm.value) {
        AlertDialog(
            onDismissRequest = { showExitConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitConfirm.value = false
                        activity?.finish()
                    },
                    content = Fest.`lambda$1114778398`,
                )
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirm.value = false }, content = Fest.`lambda$685120092`)
            },
            title = Fest.`lambda$-622447906`,
        )
    }
}
