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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesItem
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.data.model.favoriteKey
import de.mireria.iptvplayer.DeviceCinema
import de.mireria.iptvplayer.data.net.Nachricht
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import de.mireria.iptvplayer.data.repository.applyGroupOrder
import de.mireria.iptvplayer.launcher.LauncherSprung
import de.mireria.iptvplayer.launcher.LetzterSender
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.ChannelsUiState
import de.mireria.iptvplayer.ui.LineConnectUiState
import de.mireria.iptvplayer.ui.SeriesUiState
import de.mireria.iptvplayer.ui.screens.CategoryListScreen
import de.mireria.iptvplayer.data.model.FavoriteListInfo
import de.mireria.iptvplayer.ui.screens.AufnahmenScreen
import de.mireria.iptvplayer.ui.screens.FAVORITEN
import de.mireria.iptvplayer.ui.screens.FavoritenAuswahlScreen
import de.mireria.iptvplayer.ui.screens.FavoritenListenScreen
import de.mireria.iptvplayer.ui.screens.ListenNameScreen
import de.mireria.iptvplayer.ui.screens.MEDIEN_FAVORITEN
import de.mireria.iptvplayer.ui.screens.ReihenfolgeScreen
import de.mireria.iptvplayer.ui.screens.eineStelleHoch
import de.mireria.iptvplayer.ui.screens.umgeschaltet
import de.mireria.iptvplayer.ui.screens.weitereFavoritenlisten
import de.mireria.iptvplayer.ui.screens.CrashLogScreen
import de.mireria.iptvplayer.ui.screens.FeedbackScreen
import de.mireria.iptvplayer.ui.screens.KindersicherungScreen
import de.mireria.iptvplayer.ui.screens.Support
import de.mireria.iptvplayer.ui.screens.VersionScreen
import de.mireria.iptvplayer.ui.screens.DarstellungScreen
import de.mireria.iptvplayer.ui.screens.DiagnoseScreen
import de.mireria.iptvplayer.ui.screens.EinsUndEinsScreen
import de.mireria.iptvplayer.ui.screens.KanalListeScreen
import de.mireria.iptvplayer.ui.screens.KinoraumScreen
import de.mireria.iptvplayer.ui.screens.LineEingabeScreen
import de.mireria.iptvplayer.ui.screens.LinesScreen
import de.mireria.iptvplayer.ui.screens.MediaTypeScreen
import de.mireria.iptvplayer.ui.screens.MenuScreen
import de.mireria.iptvplayer.ui.screens.PlayerAnbindung
import de.mireria.iptvplayer.ui.screens.PlayerScreen
import de.mireria.iptvplayer.ui.screens.QuickMenuAction
import de.mireria.iptvplayer.ui.screens.SerienDetailScreen
import de.mireria.iptvplayer.ui.screens.SerienListeScreen
import de.mireria.iptvplayer.ui.screens.WiedergabeScreen
import de.mireria.iptvplayer.ui.screens.ZapZeitScreen
import de.mireria.iptvplayer.ui.theme.infoleistenVerlauf
import de.mireria.iptvplayer.ui.util.AufnahmeListe
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.EinsUndEinsTv
import de.mireria.iptvplayer.util.HandySucheTracker
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.ZapDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private typealias Fest = `ComposableSingletons$NavGraphKt`

/**
 * Holds the app's whole navigation state as remembered MutableStates in this one composable, so
 * every destination below reads and writes the same values. Effects wire in the back, menu,
 * launcher, screen-off and resume events. The NavHost maps each route to its screen. Three dialogs
 * are drawn after the NavHost and show on top of whichever destination is active: the update
 * offer, the support answer and the exit confirmation. The local functions verbinden, oeffneTab,
 * oeffneListe and spielen write this state first and only then navigate, so the target destination
 * finds its inputs already set.
 */
@Composable
fun NavGraph(
    einstellungen: UiSettingsRepository,
    navController: NavHostController = rememberNavController(),
) {
    // Can be null, so every use goes through ?.: the launcher jump gets a null intent, and the
    // exit dialog's confirm does nothing.
    val activity = LocalActivity.current
    val kontext = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Settings are written in the graph's scope, so a change finishes even when its page closes.
    val scope = rememberCoroutineScope()
    // Passed on as a State, not as a value, so NavBackHandler can read the route that is current
    // when a back key arrives rather than the route at launch.
    val currentBackStackEntry = navController.currentBackStackEntryAsState()
    // Written by the browse screen's search field through onSearchFocusChange and read only by
    // NavBackHandler.
    val isSearchFocused = remember { mutableStateOf(false) }
    // Shared by the launcher jump helpers and NavBackHandler; the value starts as null.
    val launcherEinstieg = remember { mutableStateOf<String?>(null) }
    // NavBackHandler sets it to true. The exit dialog at the end of NavGraph shows while it is
    // true, and both of its buttons and dismissing it set it back to false.
    val showExitConfirm = remember { mutableStateOf(false) }
    // Vom Support-Dienst: ein neueres Update und die nächste ungelesene Antwort auf einen Bericht,
    // beim Start und dann alle 15 Minuten abgefragt.
    val updateAngebot = remember { mutableStateOf<SupportApi.Update?>(null) }
    // The polling loop below keeps an answer that is already set and fetches only while this is
    // null, so one answer stays on screen until its confirm button clears it.
    val antwort = remember { mutableStateOf<Nachricht?>(null) }

    // Keyed on navController, so the collection restarts with a new controller. Each back key
    // event goes to the same NavBackHandler instance, which gets all the states it changes or
    // reads.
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
        // A null event means no screen claimed the key, and only those pass the filter.
        // launchSingleTop stops a second menu from being stacked when the menu is already on top.
        MenuKeyEvents.events.filter { it == null }.collect {
            navController.navigate(Routes.MENU) { launchSingleTop = true }
        }
    }

    // Lines und Katalog: die Verbindung, der gewählte Tab und die Auswahl, der Launcher-Sprung und
    // was die Listen dem Player übergeben.
    val viewModel: AppViewModel = viewModel()
    // Kept as a State, without `by`, because the launcher and auto-connect helpers below take the
    // State itself and read .value when they run.
    val lines = viewModel.lines.collectAsState()
    val lastLineId = viewModel.lastLineId.collectAsState()
    val connectState = viewModel.connectState.collectAsState()
    val loginTest by viewModel.loginTest.collectAsState()
    val kanaele = viewModel.kanaele.collectAsState()
    val filme by viewModel.filme.collectAsState()
    val serien by viewModel.serien.collectAsState()
    val epg by viewModel.epg.collectAsState()
    val favoriten = viewModel.favoriten.collectAsState()
    val launcherAuftrag = LauncherSprung.auftrag.collectAsState()
    // Set by the success callback in verbinden and handed to the helper effects. While it is null,
    // lineId below is "" and the line-bound flows use that empty id.
    val currentLine = remember { mutableStateOf<Line?>(null) }
    // Handed to connectToFirstLine, which reruns each time the list of lines changes.
    val autoConnectAttempted = remember { mutableStateOf(false) }
    // Picks the list route in oeffneListe and the catalogue state shown by BROWSE and
    // CATEGORY_ORDER.
    val selectedTab = remember { mutableStateOf(MediaTab.LIVE) }
    val editMode = remember { mutableStateOf(false) }
    val showFavoritesOnly = remember { mutableStateOf(false) }
    // An index into weitereListen, the full list of extra lists and not just the shown ones. null
    // means no extra list is open.
    val activeExtraListIndex = remember { mutableStateOf<Int?>(null) }
    val showClassicChannelList = remember { mutableStateOf(false) }
    // oeffneListe keeps the old value when it gets a null category, so opening favourites or a
    // special list does not lose the last chosen group.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // Statt einer Kategorie: "neueste", "zuletzt" oder "suche".
    val sonderListe = remember { mutableStateOf<String?>(null) }
    // One query serves the browse search field and the "suche" branches of the live, film and
    // series lists.
    val searchQuery = remember { mutableStateOf("") }
    // Handy-Suche: der HandyChip der Filme bzw. Serien setzt den Start, der die Suche öffnet.
    val vodHandySucheStart = remember { mutableStateOf(false) }
    val seriesHandySucheStart = remember { mutableStateOf(false) }
    val selectedSeries = remember { mutableStateOf<SeriesItem?>(null) }
    val seriesDetail = remember { mutableStateOf<VodDetail?>(null) }
    val seriesDetailLaedt = remember { mutableStateOf(false) }
    // This and the two states after it are shared between the launcher jump effect, the channel
    // launch effect and resetOnDeniedConnect.
    val sprungLaeuft = remember { mutableStateOf(false) }
    val sprungKanal = remember { mutableStateOf<String?>(null) }
    val sprungZappListe = remember { mutableStateOf<List<String>?>(null) }
    // Der Client holt das EPG je Sender (get_short_epg).
    val epgEinzeln = remember { mutableStateOf(true) }
    // Each player state is written by spielen, or by launchSprungChannel, just before navigating
    // to PLAYER, which reads all of them.
    val playerChannels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val playerSeriesId = remember { mutableStateOf<String?>(null) }
    val playerContentKeys = remember { mutableStateOf<List<String>>(emptyList()) }
    val playerStartIndex = remember { mutableStateOf(0) }
    val playerIsLive = remember { mutableStateOf(true) }
    // spielen resets this to null, so an ordinary start never reuses the catch-up programme from
    // an earlier launch.
    val playerCatchUpProgram = remember { mutableStateOf<EpgProgram?>(null) }
    // Favoritenlisten: die weiteren Listen der Line, die Favoriten unter Filmen und Serien, und die
    // Gruppe, deren Sender gerade sortiert werden.
    val lineId = currentLine.value?.id ?: ""
    // Rebuilt when lineId changes, so each line gets its own lists. Each element pairs the list
    // info with whether the list is switched on for display.
    val weitereListen by remember(lineId) { weitereFavoritenlisten(einstellungen, viewModel, lineId) }.collectAsState(emptyList())
    // Keeps only the lists that are switched on. For example, flags true, false, true give two
    // entries, whose positions 0 and 1 differ from the lists' own index values 0 and 2.
    val angezeigteListen = weitereListen.filter { it.second }.map { it.first }
    // Holds film and series keys in one list. Series keys carry the "serie_" prefix, which the
    // counts and filters below split on.
    val medienFavoriten by remember(lineId) { viewModel.favoritenListe(lineId, MEDIEN_FAVORITEN) }.collectAsState(emptyList())
    // CATEGORY_ORDER sets it right before navigating, and CHANNEL_ORDER reads it as the group to
    // sort.
    val ordnungsGruppe = remember { mutableStateOf("") }

    // Navigation waits for connectToLine's success callback. currentLine is set first, so
    // MEDIA_TYPE already sees the line's name. popUpTo the start destination drops everything
    // above it from the back stack.
    fun verbinden(line: Line) {
        viewModel.connectToLine(line) {
            currentLine.value = line
            navController.navigate(Routes.MEDIA_TYPE) { popUpTo(navController.graph.findStartDestination().id) }
        }
    }

    // Does nothing without a connected line. Edit mode is switched off first, and the tab is set
    // and BROWSE opened only in enterBrowsing's callback.
    fun oeffneTab(tab: MediaTab) {
        val line = currentLine.value ?: return
        editMode.value = false
        viewModel.enterBrowsing(line) {
            selectedTab.value = tab
            navController.navigate(Routes.BROWSE)
        }
    }

    // Every flag is overwritten on each call, so a favourites flag or special list from an earlier
    // opening never leaks into the next. The route comes from the tab chosen when BROWSE was
    // opened.
    fun oeffneListe(kategorie: String?, sonder: String?, nurFavoriten: Boolean = false, extraListe: Int? = null) {
        selectedCategory.value = kategorie ?: selectedCategory.value
        sonderListe.value = sonder
        showFavoritesOnly.value = nurFavoriten
        activeExtraListIndex.value = extraListe
        navController.navigate(
            when (selectedTab.value) {
                MediaTab.LIVE -> Routes.LIVE_CHANNELS
                MediaTab.VOD -> Routes.VOD_LIST
                MediaTab.SERIES -> Routes.SERIES_LIST
            },
        )
    }

    // Stores the whole list and the start index, so the player can step through the neighbours.
    // Content keys are built only for films and episodes, since live channels get an empty list.
    // For live playback it also starts the EPG fetch and launches FavoriteSaver in the graph
    // scope.
    fun spielen(liste: List<Channel>, index: Int, live: Boolean, seriesId: String? = null) {
        playerChannels.value = liste
        playerStartIndex.value = index
        playerIsLive.value = live
        playerSeriesId.value = seriesId
        playerContentKeys.value = if (live) emptyList() else liste.map { it.favoriteKey }
        playerCatchUpProgram.value = null
        if (live) {
            EpgPlayerStarter(viewModel, epgEinzeln, playerChannels, playerStartIndex).start()
            currentLine.value?.let { line -> scope.launch { FavoriteSaver(kontext, line, liste[index]).save() } }
        }
        navController.navigate(Routes.PLAYER)
    }

    // Runs once per composition of NavGraph and hands the activity's starting intent, if there is
    // one, to LauncherSprung.
    LaunchedEffect(Unit) { LauncherSprung.annehmen(kontext, activity?.intent) }
    // Reruns whenever the list of lines changes; autoConnectAttempted is handed over along with
    // it.
    LaunchedEffect(lines.value) {
        connectToFirstLine(viewModel, autoConnectAttempted, lines, lastLineId, currentLine, navController)
    }
    // Runs after each change of the connection state, first the jump reset and then the reset of a
    // refused connection, in that order.
    LaunchedEffect(connectState.value) {
        resetOnDeniedConnect(connectState, sprungLaeuft, sprungKanal)
        resetDeniedLineConnect(viewModel, connectState)
    }
    // Keyed on both the launcher order and the line, so an order that arrives before any line is
    // connected is carried out again once currentLine is set.
    LaunchedEffect(launcherAuftrag.value, currentLine.value) {
        popToMediaTypeOnLauncherZiel(navController, launcherAuftrag)
        launcherSprungEffect(
            navController, viewModel, launcherAuftrag, currentLine, sprungLaeuft, launcherEinstieg, selectedTab,
            showFavoritesOnly, activeExtraListIndex, showClassicChannelList, sprungZappListe, sprungKanal,
        )
    }
    // Auf dem Haupt-Thread: nach den gespeicherten Reihenfolgen geht es mit navigate weiter, auch wo der
    // Effekt-Kontext (im Compose-Testhost) nicht an den Haupt-Thread bindet.
    LaunchedEffect(sprungKanal.value, kanaele.value, favoriten.value) {
        withContext(Dispatchers.Main) { launchSprungChannel(
            navController, sprungKanal, kanaele, sprungLaeuft, favoriten, sprungZappListe, currentLine, viewModel,
            playerChannels, playerSeriesId, playerContentKeys, playerStartIndex, playerIsLive, playerCatchUpProgram,
            launcherEinstieg,
        ) }
    }
    // Each screen-off event is collected by a ReleaseStandbyCollector built around the view model.
    LaunchedEffect(viewModel) { ScreenPowerEvents.screenOff.collect(ReleaseStandbyCollector(viewModel)) }
    // Nach dem Zurückkommen (auch aus dem Standby) den Stand der Line neu prüfen.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. The
    // LifecycleObserverDisposer built from the owner and the observer is what this effect returns
    // when it ends.
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME launches its own check in the graph scope, so a resume never waits on an
        // earlier check.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { checkCurrentLineStand(currentLine, viewModel) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // The diagnostics lists are collected here at graph level and passed into their pages as plain
    // values.
    val zapMessungen by ZapDiagnostics.messungen.collectAsState()
    val abstuerze by CrashDiagnostics.eintraege.collectAsState()
    // Starts as null until the settings flow emits, so the menu reports the lock as off until the
    // stored hash has been read.
    val pinHash by einstellungen.parentalPinHash.collectAsState(null)

    // Start: die Zugangsdaten; die zuletzt benutzte Line wird gleich verbunden (connectToFirstLine).
    NavHost(navController = navController, startDestination = Routes.LINES) {
        // Each menu entry only navigates. parentalLockActive is just whether a PIN hash is stored.
        composable(Routes.MENU) {
            MenuScreen(
                onOpenWiedergabe = { navController.navigate(Routes.WIEDERGABE) },
                onOpenDarstellung = { navController.navigate(Routes.DARSTELLUNG) },
                onOpenLines = { navController.navigate(Routes.LINES) },
                onOpenKinoraum = { navController.navigate(Routes.KINORAUM) },
                onOpenDiagnose = { navController.navigate(Routes.DIAGNOSE) },
                onOpenAnleitungExtern = { navController.navigate(Routes.ANLEITUNG_EXTERN) },
                parentalLockActive = pinHash != null,
                // Pages of the recordings, favourites, lock, version and feedback.
                onOpenVersion = { navController.navigate(Routes.VERSION) },
                onOpenFavoritesLists = { navController.navigate(Routes.FAVORITES_LISTS) },
                onOpenRecordings = { navController.navigate(Routes.RECORDINGS) },
                onOpenCategoryOrder = { navController.navigate(Routes.CATEGORY_ORDER) },
                onOpenParentalLock = { navController.navigate(Routes.PARENTAL_LOCK) },
                onOpenFeedback = { navController.navigate(Routes.DIAG_FEEDBACK) },
            )
        }
        // The collectAsState defaults are shown until the stored values arrive. Each change is
        // written in the graph scope and reaches this page again through the same flows.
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
        // The gradient is stored as a string. infoleistenVerlauf turns it into the value the
        // screen takes, and a change is stored back as that value's name.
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
        // In each callback the save runs before neuBeitreten in the same coroutine. neuBeitreten
        // then reads both values with first(), so the rejoin uses the value just written together
        // with the other stored one.
        composable(Routes.KINORAUM) {
            val roomName by einstellungen.roomName.collectAsState("")
            val roomCode by einstellungen.roomCode.collectAsState("")
            // Nach dem Speichern mit dem gespeicherten Namen und Code dem Kinoraum neu beitreten.
            val neuBeitreten: suspend () -> Unit = {
                DeviceCinema.leaveRoom()
                DeviceCinema.joinRoom(kontext, einstellungen.roomName.first(), einstellungen.roomCode.first())
            }
            KinoraumScreen(
                roomName = roomName,
                onRoomNameChange = { scope.launch { einstellungen.setRoomName(it); neuBeitreten() } },
                roomCode = roomCode,
                onRoomCodeChange = { scope.launch { einstellungen.setRoomCode(it); neuBeitreten() } },
            )
        }
        // This destination, like the other ones below that pass content, gets a fixed page without
        // any graph state.
        composable(Routes.ANLEITUNG_EXTERN, content = Fest.anleitungExternSeite)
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
        // Gets the measurements collected above and shows them.
        composable(Routes.DIAG_ZAP_TIME) { ZapZeitScreen(zapMessungen) }
        composable(Routes.DIAG_FREEZE_LOG, content = Fest.freezeLogSeite)
        composable(Routes.DIAG_SPEICHER, content = Fest.speicherSeite)
        composable(Routes.DIAG_PLAYBACK_ERRORS, content = Fest.wiedergabeFehlerSeite)
        composable(Routes.DIAG_CRASH_LOG) { CrashLogScreen(abstuerze) }
        composable(Routes.DIAG_KEYS, content = Fest.tastenDiagnoseSeite)

        // Inside one coroutine the current lock is released before the new line connects, so the
        // two never overlap.
        composable(Routes.LINES) {
            LinesScreen(
                lines = lines.value,
                connectState = connectState.value,
                onLineSelected = { line ->
                    scope.launch {
                        releaseCurrentLockFromNavGraph(viewModel)
                        verbinden(line)
                    }
                },
                onAddLine = { navController.navigate(Routes.ADD_LINE) },
            )
        }
        // The login test is reset each time this page enters composition, so a result from an
        // earlier entry is not shown. addLine's callback connects the new line at once through
        // verbinden.
        composable(Routes.ADD_LINE) {
            LaunchedEffect(Unit) { resetLoginTestFromNavGraph(viewModel) }
            LineEingabeScreen(loginTest) { name, host, username, password ->
                viewModel.addLine(name, host, username, password) { verbinden(it) }
            }
        }
        // The account is passed only while the state is Connected; in any other state the screen
        // gets null.
        composable(Routes.MEDIA_TYPE) {
            MediaTypeScreen(
                lineName = currentLine.value?.name ?: "",
                konto = (connectState.value as? LineConnectUiState.Connected)?.konto,
                onLive = { oeffneTab(MediaTab.LIVE) },
                onFilme = { oeffneTab(MediaTab.VOD) },
                onSerien = { oeffneTab(MediaTab.SERIES) },
                onMenu = { navController.navigate(Routes.MENU) },
            )
        }
        // Reads the tab and the line once per composition, and every flow below is remembered per
        // line and tab pair.
        composable(Routes.BROWSE) {
            val line = currentLine.value
            val tab = selectedTab.value
            // editMode is part of the key, so leaving edit mode reruns the load check.
            LaunchedEffect(line, tab, editMode.value) { loadTabContentIfNeeded(line, viewModel, editMode, selectedTab) }
            // Runs when the flag turns true: it opens the phone search and then runs the reset
            // action on the flag. The series effect below works the same way.
            LaunchedEffect(vodHandySucheStart.value) {
                if (vodHandySucheStart.value) { HandySucheTracker.oeffnen(); ResetVodHandySearchAction(vodHandySucheStart).execute() }
            }
            LaunchedEffect(seriesHandySucheStart.value) {
                if (seriesHandySucheStart.value) { HandySucheTracker.oeffnen(); ResetSeriesHandySearchAction(seriesHandySucheStart).execute() }
            }
            // The visible-category filter is stored per line and per tab storage key.
            val filter by remember(line, tab) { viewModel.sichtbareKategorien(line?.id ?: "", tab.storageKey) }
                .collectAsState(emptyList())
            // Typed as Any because live and films share ChannelsUiState while series use
            // SeriesUiState. kategorienVon and the checks below tell them apart.
            val stand: Any = when (tab) {
                MediaTab.LIVE -> kanaele.value
                MediaTab.VOD -> filme
                MediaTab.SERIES -> serien
            }
            val reihenfolge by remember(line, tab) { viewModel.kategorienReihenfolge(line?.id ?: "", tab.storageKey) }
                .collectAsState(emptyList())
            // Categories sorted by name are then rearranged by the saved order; the empty list
            // passed means nothing is pinned.
            val kategorien = applyGroupOrder(kategorienVon(stand), reihenfolge, emptyList()) { it.first }
            // The total item count across all categories. For example, 30 and 90 items give 120,
            // so newestCount shows min(120, 50) = 50 for films and series.
            val anzahl = kategorien.sumOf { it.second }
            // Does nothing without a line. Otherwise the full set replaces the stored filter, as
            // in a toggle where filter A, B with B toggled stores just A.
            val setzeFilter = { namen: Set<String> -> line?.let { viewModel.setSichtbareKategorien(it.id, tab.storageKey, namen) } }
            // The extra favourite entries are numbered from 1 on screen, which is why the callback
            // reads angezeigteListen[nr - 1]. "Deutschland vorwählen" keeps categories matching
            // DEUTSCH, so "DE Sport" and "Deutsch Kino" are kept but "GERMANY" is not.
            CategoryListScreen(
                isLoading = stand is ChannelsUiState.Loading || stand is SeriesUiState.Loading,
                errorMessage = (stand as? ChannelsUiState.Error)?.message ?: (stand as? SeriesUiState.Error)?.message,
                categories = kategorien,
                selectedFilter = filter.toSet(),
                editMode = editMode.value,
                onToggleEditMode = { editMode.value = !editMode.value },
                onToggleCategoryFilter = { name -> setzeFilter(if (name in filter) filter.toSet() - name else filter.toSet() + name) },
                onClearFilter = { setzeFilter(emptySet()) },
                onPreselectGermany = { setzeFilter(kategorien.map { it.first }.filter { DEUTSCH.containsMatchIn(it) }.toSet()) },
                favoritesCount = when (tab) {
                    // The count stays null until the live favourites are loaded.
                    MediaTab.LIVE -> favoriten.value?.size
                    // Film keys are all media favourites without the "serie_" prefix. For example,
                    // keys a, serie_1 and b count 2 here and 1 for series.
                    MediaTab.VOD -> medienFavoriten.count { !it.startsWith("serie_") }
                    MediaTab.SERIES -> medienFavoriten.count { it.startsWith("serie_") }
                },
                lastSelectedCategory = selectedCategory.value,
                onCategorySelected = { oeffneListe(it, null) },
                onFavoritesSelected = { oeffneListe(null, null, nurFavoriten = true) },
                extraFavoritesLabels = if (tab == MediaTab.LIVE) angezeigteListen.map { it.name } else emptyList(),
                extraFavoritesCounts = angezeigteListen.map { it.count },
                onExtraFavoritesSelected = { nr -> oeffneListe(null, null, extraListe = angezeigteListen[nr - 1].index) },
                newestCount = if (tab != MediaTab.LIVE && anzahl > 0) minOf(anzahl, NEUESTE) else null,
                onNewestSelected = { oeffneListe(null, "neueste") },
                recentCount = if (tab == MediaTab.LIVE && line != null) LetzterSender.zuletzt(kontext, line.id).size else null,
                onRecentSelected = { oeffneListe(null, "zuletzt") },
                einsUndEinsCount = if (tab == MediaTab.LIVE) EinsUndEinsTv.sender(kontext).size else null,
                onEinsUndEinsSelected = { navController.navigate(Routes.EINSUNDEINS) },
                showSearch = true,
                searchQuery = searchQuery.value,
                onSearchQueryChange = { searchQuery.value = it },
                onSearchSubmit = { if (searchQuery.value.isNotBlank()) oeffneListe(null, "suche") },
                onSearchFocusChange = { isSearchFocused.value = it },
                onHandySuche = when (tab) {
                    // Both chips clear the search query before setting their start flag, so the
                    // search opens empty. Live has no phone search.
                    MediaTab.VOD -> { { searchQuery.value = ""; vodHandySucheStart.value = true } }
                    MediaTab.SERIES -> { { searchQuery.value = ""; seriesHandySucheStart.value = true } }
                    MediaTab.LIVE -> null
                },
            )
        }
        // Shows the live channel list for the current selection; tapping a channel plays the shown
        // list from that index.
        composable(Routes.LIVE_CHANNELS) {
            val line = currentLine.value
            val gruppe = selectedCategory.value ?: ""
            // The list is empty until the channels are loaded, and every branch below then shows
            // nothing.
            val alle = (kanaele.value as? ChannelsUiState.Loaded)?.channels.orEmpty()
            val reihenfolge by remember(line, gruppe) { viewModel.channelOrderFor(line?.id ?: "", gruppe) }.collectAsState(emptyList())
            // Starts as null until the pinned keys are read, and is treated as none pinned until
            // then.
            val angeheftet by remember(line, gruppe) { viewModel.pinnedChannelsFor(line?.id ?: "", gruppe) }.collectAsState(null)
            // An index of null becomes -1, which getOrNull turns into no list.
            val extraListe = weitereListen.getOrNull(activeExtraListIndex.value ?: -1)?.first
            val extraSchluessel by remember(line, extraListe?.storageKey) {
                viewModel.favoritenListe(line?.id ?: "", extraListe?.storageKey ?: "")
            }.collectAsState(emptyList())
            // Checked in order: favourites first, then an extra list, recent, search, and only
            // then the group. A favourites flag therefore wins over any extra list index that is
            // set at the same time.
            val (titel, liste) = when {
                showFavoritesOnly.value -> "Favoriten" to nachSchluesseln(alle, favoriten.value.orEmpty())
                extraListe != null -> extraListe.name to nachSchluesseln(alle, extraSchluessel)
                sonderListe.value == "zuletzt" -> "Zuletzt angesehen" to nachSchluesseln(alle, line?.let { LetzterSender.zuletzt(kontext, it.id) }.orEmpty())
                sonderListe.value == "suche" -> "Suche: ${searchQuery.value}" to alle.filter { it.name.contains(searchQuery.value.trim(), ignoreCase = true) }
                else -> gruppe to applyGroupOrder(
                    alle.filter { it.groupTitle == gruppe }.sortedWith(NACH_NUMMER), reihenfolge, angeheftet.orEmpty(),
                ) { it.favoriteKey }
            }
            // Fetches the EPG for exactly the channels shown, again each time the shown list
            // changes.
            LaunchedEffect(liste) { EpgSenderAction(viewModel, liste, epgEinzeln).execute() }
            KanalListeScreen(
                titel, kanaele.value is ChannelsUiState.Loading, (kanaele.value as? ChannelsUiState.Error)?.message, liste, epg,
            ) { spielen(liste, it, live = true) }
        }
        // Films work like the live list without EPG: favourites are media favourite keys, and a
        // group is sorted by number.
        composable(Routes.VOD_LIST) {
            val alle = (filme as? ChannelsUiState.Loaded)?.channels.orEmpty()
            val (titel, liste) = when {
                showFavoritesOnly.value -> "Favoriten" to alle.filter { it.favoriteKey in medienFavoriten }
                // The newest entries are the first NEUESTE entries, because the lists arrive
                // newest first.
                sonderListe.value == "neueste" -> "Neueste" to alle.take(NEUESTE)
                sonderListe.value == "suche" -> "Suche: ${searchQuery.value}" to alle.filter { it.name.contains(searchQuery.value.trim(), ignoreCase = true) }
                else -> (selectedCategory.value ?: "") to alle.filter { it.groupTitle == selectedCategory.value }.sortedWith(NACH_NUMMER)
            }
            KanalListeScreen(titel, filme is ChannelsUiState.Loading, (filme as? ChannelsUiState.Error)?.message, liste, emptyMap()) {
                spielen(liste, it, live = false)
            }
        }
        // Series have no channel number, so a group is sorted by name.
        composable(Routes.SERIES_LIST) {
            val alle = (serien as? SeriesUiState.Loaded)?.series.orEmpty()
            val (titel, liste) = when {
                showFavoritesOnly.value -> "Favoriten" to alle.filter { "serie_" + it.seriesId in medienFavoriten }
                sonderListe.value == "neueste" -> "Neueste" to alle.take(NEUESTE)
                sonderListe.value == "suche" -> "Suche: ${searchQuery.value}" to alle.filter { it.name.contains(searchQuery.value.trim(), ignoreCase = true) }
                else -> (selectedCategory.value ?: "") to alle.filter { it.groupTitle == selectedCategory.value }.sortedBy { it.name }
            }
            SerienListeScreen(titel, serien is SeriesUiState.Loading, (serien as? SeriesUiState.Error)?.message, liste) {
                // The series is stored before navigating, and SERIES_DETAIL loads it from that
                // state.
                selectedSeries.value = liste[it]
                navController.navigate(Routes.SERIES_DETAIL)
            }
        }
        // The old detail is cleared and the loading flag raised before the load, so the screen
        // never shows the previous series' episodes. The flag drops again only after the load
        // action has finished.
        composable(Routes.SERIES_DETAIL) {
            val serie = selectedSeries.value
            LaunchedEffect(serie) {
                seriesDetail.value = null
                seriesDetailLaedt.value = true
                LoadSeriesDetailAction(currentLine.value, serie, seriesDetail).execute()
                seriesDetailLaedt.value = false
            }
            SerienDetailScreen(serie?.name ?: "", seriesDetailLaedt.value, seriesDetail.value) { index ->
                seriesDetail.value?.let { spielen(it.episoden, index, live = false, seriesId = serie?.seriesId) }
            }
        }
        // The logos are matched against the loaded live channels, and the list is empty when none
        // are loaded.
        composable(Routes.EINSUNDEINS) {
            EinsUndEinsScreen(
                sender = EinsUndEinsTv.sender(kontext),
                logos = EinsUndEinsTv.logos((kanaele.value as? ChannelsUiState.Loaded)?.channels.orEmpty()),
                onOeffnen = { EinsUndEinsTv.oeffnen(kontext, it) },
            )
        }

        // Everything the player shows comes from the player states that spielen set. Loading and
        // saving of resume points, intro skips and fingerprints go through the view model in the
        // connection object.
        composable(Routes.PLAYER) {
            PlayerScreen(
                channels = playerChannels.value,
                startIndex = playerStartIndex.value,
                isLive = playerIsLive.value,
                seriesId = playerSeriesId.value,
                contentKeys = playerContentKeys.value,
                startCatchUp = playerCatchUpProgram.value,
                epgByChannel = epg,
                anbindung = PlayerAnbindung(
                    loadResume = ResumePointLoader(viewModel)::invoke,
                    saveResume = viewModel::saveResume,
                    onWatched = viewModel::markWatched,
                    loadIntroSkip = LoadIntroSkipAction(viewModel)::execute,
                    saveIntroSkip = viewModel::saveIntroSkip,
                    clearIntroSkip = viewModel::clearIntroSkip,
                    loadIntroFingerprint = IntroFingerprintLoader(viewModel)::invoke,
                    saveIntroFingerprint = viewModel::saveIntroFingerprint,
                    kino = DeviceCinema.AVAILABLE,
                    favoriten = true,
                    extraListen = angezeigteListen.map { it.name },
                    onAktion = { aktion, kanal, url ->
                        when (aktion) {
                            // Kino auf der Brille: flach, gebogen, in 3D oder mit Sitzschild.
                            QuickMenuAction.Cinema, QuickMenuAction.Leinwand, QuickMenuAction.Stereo3d, QuickMenuAction.SitzSchild ->
                                DeviceCinema.start(
                                    kontext, url,
                                    kanal.stereoLayout ?: if (aktion == QuickMenuAction.Stereo3d) Stereo3dLayout.SideBySide else Stereo3dLayout.None,
                                    curved = aktion == QuickMenuAction.Leinwand,
                                    showSeat = aktion == QuickMenuAction.SitzSchild,
                                )
                            // Toggles in the main favourites of the current line; with no line,
                            // lineId is "".
                            QuickMenuAction.Favorite -> viewModel.favoritUmschalten(lineId, FAVORITEN, kanal.favoriteKey)
                            is QuickMenuAction.ExtraFavorite -> angezeigteListen.getOrNull(aktion.listIndex)?.let {
                                viewModel.favoritUmschalten(lineId, it.storageKey, kanal.favoriteKey)
                            }
                            QuickMenuAction.EinsUndEins -> navController.navigate(Routes.EINSUNDEINS)
                            QuickMenuAction.Settings -> navController.navigate(Routes.WIEDERGABE)
                            // Leaves the player by popping one entry off the back stack.
                            QuickMenuAction.Exit -> navController.popBackStack()
                            else -> Unit
                        }
                    },
                ),
            )
        }

        // Recordings, lock, favourites, version, feedback.
        composable(Routes.RECORDINGS) {
            // Eine Aufnahme-Datei spielt wie ein Film, mit dem 3D-Layout, das der Server kennt.
            AufnahmenScreen { datei ->
                val titel = AufnahmeListe.titelAusDatei(datei.name)
                // A recording is wrapped as a single non-live channel in the group "Aufnahmen".
                // Its stereo layout comes from the file, so the cinema actions in the player can
                // use it.
                spielen(listOf(Channel(null, titel, null, "Aufnahmen", datei.url, stereoLayout = datei.stereo)), 0, live = false)
            }
        }
        // The lock page gets the settings repository and reads and writes the PIN itself.
        composable(Routes.PARENTAL_LOCK) { KindersicherungScreen(einstellungen) }
        // The two main lists are built here with index -1 and real counts. onBearbeiten turns that
        // -1 into null via takeIf, so editing a main list clears the extra list selection.
        composable(Routes.FAVORITES_LISTS) {
            FavoritenListenScreen(
                favoriten = FavoriteListInfo(-1, FAVORITEN, "Favoriten", favoriten.value.orEmpty().size),
                medien = FavoriteListInfo(-1, MEDIEN_FAVORITEN, "Filme & Serien", medienFavoriten.size),
                weitere = weitereListen,
                onBearbeiten = { liste ->
                    activeExtraListIndex.value = liste.index.takeIf { it >= 0 }
                    navController.navigate(
                        when (liste.storageKey) {
                            // Picks the edit page by storage key: the two main keys have their own
                            // pages, and every other key is an extra list.
                            FAVORITEN -> Routes.FAVORITES_EDIT
                            MEDIEN_FAVORITEN -> Routes.MEDIA_FAVORITES_EDIT
                            else -> Routes.EXTRA_FAVORITES_EDIT
                        },
                    )
                },
                onUmbenennen = {
                    activeExtraListIndex.value = it.index
                    navController.navigate(Routes.EXTRA_FAVORITES_NAME)
                },
                onAnzeigenChange = { liste, an -> scope.launch { einstellungen.setExtraFavoritesListEnabled(liste.index, an) } },
            )
        }
        // Offers every loaded live channel as a key and name pair; a choice toggles that key in
        // the main favourites.
        composable(Routes.FAVORITES_EDIT) {
            val alle = (kanaele.value as? ChannelsUiState.Loaded)?.channels.orEmpty()
            FavoritenAuswahlScreen("Favoriten", alle.map { it.favoriteKey to it.name }, favoriten.value.orEmpty()) {
                viewModel.favoritUmschalten(lineId, FAVORITEN, it)
            }
        }
        // Without a valid extra list the page shows an empty title and the toggles do nothing.
        composable(Routes.EXTRA_FAVORITES_EDIT) {
            val liste = weitereListen.getOrNull(activeExtraListIndex.value ?: -1)?.first
            val alle = (kanaele.value as? ChannelsUiState.Loaded)?.channels.orEmpty()
            val gewaehlt by remember(lineId, liste?.storageKey) { viewModel.favoritenListe(lineId, liste?.storageKey ?: "") }
                .collectAsState(emptyList())
            FavoritenAuswahlScreen(liste?.name.orEmpty(), alle.map { it.favoriteKey to it.name }, gewaehlt) { schluessel ->
                liste?.let { viewModel.favoritUmschalten(lineId, it.storageKey, schluessel) }
            }
        }
        // Falls back to index 0 without a selection. The name is written in the graph scope, so
        // popping right away does not cancel the write.
        composable(Routes.EXTRA_FAVORITES_NAME) {
            val index = activeExtraListIndex.value ?: 0
            ListenNameScreen(weitereListen.getOrNull(index)?.first?.name.orEmpty()) {
                scope.launch { einstellungen.setExtraFavoritesListName(index, it) }
                navController.popBackStack()
            }
        }
        // Opening this page makes sure films and series are loaded, since both lists feed the
        // choices below.
        composable(Routes.MEDIA_FAVORITES_EDIT) {
            LaunchedEffect(currentLine.value) {
                currentLine.value?.let { viewModel.loadVodIfNeeded(it); viewModel.loadSeriesListIfNeeded(it) }
            }
            // Film entries use their favourite key and series entries get the "serie_" prefix,
            // matching the keys counted in BROWSE.
            val eintraege = (filme as? ChannelsUiState.Loaded)?.channels.orEmpty().map { it.favoriteKey to it.name } +
                (serien as? SeriesUiState.Loaded)?.series.orEmpty().map { "serie_" + it.seriesId to it.name }
            FavoritenAuswahlScreen("Filme & Serien", eintraege, medienFavoriten) {
                viewModel.favoritUmschalten(lineId, MEDIEN_FAVORITEN, it)
            }
        }
        // Sorts the groups of the current tab, using the same order the browse screen uses, so
        // both show one sequence.
        composable(Routes.CATEGORY_ORDER) {
            val tab = selectedTab.value
            val stand: Any = when (tab) {
                MediaTab.LIVE -> kanaele.value
                MediaTab.VOD -> filme
                MediaTab.SERIES -> serien
            }
            val reihenfolge by remember(lineId, tab) { viewModel.kategorienReihenfolge(lineId, tab.storageKey) }
                .collectAsState(emptyList())
            val namen = applyGroupOrder(kategorienVon(stand), reihenfolge, emptyList()) { it.first }.map { it.first }
            ReihenfolgeScreen(
                titel = "Gruppen sortieren",
                hinweis = "OK: eine Stelle nach oben" + if (tab == MediaTab.LIVE) " · →: die Sender der Gruppe sortieren" else "",
                eintraege = namen.map { it to it },
                onHoch = { viewModel.setKategorienReihenfolge(lineId, tab.storageKey, eineStelleHoch(namen, it)) },
                onRechts = {
                    if (tab == MediaTab.LIVE) {
                        // Only live groups open the channel sort; in the other tabs the right key
                        // does nothing.
                        ordnungsGruppe.value = it
                        navController.navigate(Routes.CHANNEL_ORDER)
                    }
                },
            )
        }
        // Builds the same order as the group branch of LIVE_CHANNELS, with pinned channels, saved
        // order and number sort, so the sort page matches the list the user sees.
        composable(Routes.CHANNEL_ORDER) {
            val gruppe = ordnungsGruppe.value
            val alle = (kanaele.value as? ChannelsUiState.Loaded)?.channels.orEmpty()
            val reihenfolge by remember(lineId, gruppe) { viewModel.channelOrderFor(lineId, gruppe) }.collectAsState(emptyList())
            val angeheftet by remember(lineId, gruppe) { viewModel.pinnedChannelsFor(lineId, gruppe) }.collectAsState(null)
            val schluessel = applyGroupOrder(
                alle.filter { it.groupTitle == gruppe }.sortedWith(NACH_NUMMER), reihenfolge, angeheftet.orEmpty(),
            ) { it.favoriteKey }.map { it.favoriteKey }
            // Maps every loaded channel key to its name. The sorted keys come from the same
            // channels, so each key in eintraege has a name here.
            val namen = alle.associate { it.favoriteKey to it.name }
            ReihenfolgeScreen(
                titel = gruppe,
                hinweis = "OK: eine Stelle nach oben · →: anheften oder lösen (Angeheftete stehen vorn)",
                eintraege = schluessel.map { it to namen.getValue(it) },
                onHoch = { viewModel.setChannelOrder(lineId, gruppe, eineStelleHoch(schluessel, it)) },
                onRechts = { viewModel.setPinnedChannels(lineId, gruppe, umgeschaltet(angeheftet.orEmpty(), it)) },
                markiert = angeheftet.orEmpty(),
            )
        }
        // The manual check also stores any offer it finds, so the update dialog opens just as it
        // does after a poll.
        composable(Routes.VERSION) {
            VersionScreen(Support.version(kontext)) { Support.neueresUpdate(kontext).also { updateAngebot.value = it } }
        }
        // Feedback gets the device id and version to go with the report.
        composable(Routes.DIAG_FEEDBACK) { FeedbackScreen(Support.geraeteKennung(kontext), Support.version(kontext)) }
    }

    // Polls once when NavGraph starts and then every 15 × 60,000 ms, which is 900,000 ms. Each
    // call sits in its own runCatching, so a network failure in one skips only that step and the
    // loop goes on until NavGraph leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { antwort.value = antwort.value ?: SupportApi.antworten(Support.geraeteKennung(kontext)).firstOrNull() }
            runCatching { updateAngebot.value = Support.neueresUpdate(kontext) }
            delay(15 * 60_000L)
        }
    }
    // Any close just clears the offer. If the version is still newer at the next poll, the dialog
    // comes back.
    updateAngebot.value?.let { angebot ->
        AlertDialog(
            onDismissRequest = { updateAngebot.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateAngebot.value = null
                        runCatching {
                            // NEW_TASK is added because the start goes through the context, which
                            // need not be an activity. runCatching keeps a missing handler for the
                            // link from ending the app.
                            kontext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(angebot.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    },
                    content = Fest.aktualisierenKnopf,
                )
            },
            dismissButton = {
                TextButton(onClick = { updateAngebot.value = null }, content = Fest.spaeterKnopf)
            },
            title = Fest.updateTitel,
            text = { Text("Version ${angebot.version} ist da (installiert: ${Support.version(kontext)}).") },
        )
    }
    // Tapping outside does nothing, so only the confirm button closes the answer. It clears the
    // answer at once and sends the read mark in the background, and a failed mark is ignored.
    antwort.value?.let { nachricht ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        antwort.value = null
                        scope.launch { runCatching { SupportApi.antwortGelesen(nachricht.id) } }
                    },
                    content = Fest.verstandenKnopf,
                )
            },
            title = Fest.antwortTitel,
            text = { Text(nachricht.text) },
        )
    }

    // Yes finishes the activity; No or dismissing only hides the dialog.
    if (showExitConfirm.value) {
        AlertDialog(
            onDismissRequest = { showExitConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitConfirm.value = false
                        activity?.finish()
                    },
                    content = Fest.jaKnopf,
                )
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirm.value = false }, content = Fest.neinKnopf)
            },
            title = Fest.appBeendenTitel,
        )
    }
}

/** So viele Filme und Serien zeigt "Neueste" (die Listen kommen neueste zuerst). */
private const val NEUESTE = 50

/** Die Kategorien eines geladenen Tabs mit ihrer Größe, nach Namen sortiert. */
private fun kategorienVon(stand: Any): List<Pair<String, Int>> = when (stand) {
    is ChannelsUiState.Loaded -> ChannelGroupingSource(stand.channels).eachCount()
    is SeriesUiState.Loaded -> stand.series.groupingBy { it.groupTitle }.eachCount()
    else -> emptyMap()
}.toList().sortedWith(GroupTitleComparator())

/** Kategorien, die "Deutschland vorwählen" wählt. */
private val DEUTSCH = Regex("^(DE|GER)\\b|deutsch", RegexOption.IGNORE_CASE)

/** Nach Sendernummer, Sender ohne Nummer zuletzt. */
private val NACH_NUMMER = ChannelNumberComparator(nullsLast(compareBy<Any> { it as Int }))

/** Die Sender zu den Schlüsseln, in deren Reihenfolge; unbekannte Schlüssel entfallen. */
private fun nachSchluesseln(alle: List<Channel>, schluessel: List<String>): List<Channel> {
    // Indexes the channels by favourite key. If two channels share a key, the later one is kept.
    val nachSchluessel = alle.associateBy { it.favoriteKey }
    // Follows the order of the keys, not of the channels, and drops keys with no channel. For
    // example, keys b, x, a over channels a, b give b, a.
    return schluessel.mapNotNull { nachSchluessel[it] }
}
