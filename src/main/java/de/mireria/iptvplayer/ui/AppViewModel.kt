/*
 * The app's state for lines and catalogue: the stored lines, the connection to the provider (login
 * through XtreamApi, held as the line's lock until released), the live channels loaded on connect,
 * films and series loaded on first use, the EPG of the channels asked for, and per line the
 * favourites, visible categories, saved channel orders and pins from LineRepository.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.XtreamApi
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.ResumeStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LineRepository(application)

    private val _lastLineId = MutableStateFlow("")
    val lastLineId: StateFlow<String> = _lastLineId

    /** Die Id der zuletzt benutzten Line steht schon fest, wenn die Lines erscheinen. */
    val lines: StateFlow<List<Line>> = repository.lines
        .map { (lines, letzte) -> lines.also { _lastLineId.value = letzte } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _connectState = MutableStateFlow<LineConnectUiState>(LineConnectUiState.Idle)
    val connectState: StateFlow<LineConnectUiState> = _connectState

    /** Ergebnis der Anmeldeprobe beim Anlegen einer Line. */
    private val _loginTest = MutableStateFlow<LineConnectUiState>(LineConnectUiState.Idle)
    val loginTest: StateFlow<LineConnectUiState> = _loginTest

    /** Die Line, an der die App angemeldet ist (ihre Sperre); null nach dem Freigeben. */
    private var gesperrt: Line? = null
    private var verbindung: Job? = null

    /** Die Line, deren Katalog geladen ist. */
    private val katalogLine = MutableStateFlow<Line?>(null)

    private val _kanaele = MutableStateFlow<ChannelsUiState>(ChannelsUiState.Loading)
    val kanaele: StateFlow<ChannelsUiState> = _kanaele
    private val _filme = MutableStateFlow<ChannelsUiState>(ChannelsUiState.Loading)
    val filme: StateFlow<ChannelsUiState> = _filme
    private val _serien = MutableStateFlow<SeriesUiState>(SeriesUiState.Loading)
    val serien: StateFlow<SeriesUiState> = _serien
    private var filmeFuer: String? = null
    private var serienFuer: String? = null

    /** Sendungen je EPG-Kennung des Senders (Channel.tvgId), Zeiten in Epoch-Millisekunden. */
    private val _epg = MutableStateFlow<Map<String, List<EpgProgram>>>(emptyMap())
    val epg: StateFlow<Map<String, List<EpgProgram>>> = _epg
    private var epgJob: Job? = null
    private var kanaeleJob: Job? = null

    /** Favoriten-Schlüssel der aktuellen Line; null, solange sie nicht geladen sind. */
    val favoriten: StateFlow<List<String>?> = katalogLine
        .flatMapLatest { line -> line?.let { repository.favoriten(it.id) } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Legt eine Line an, wenn der Anbieter den Zugang annimmt; sonst steht das Ergebnis in [loginTest]. */
    fun addLine(name: String, host: String, username: String, password: String, onSaved: (Line) -> Unit) {
        val line = Line(UUID.randomUUID().toString(), name.trim(), host.trim(), username.trim(), password)
        _loginTest.value = LineConnectUiState.Connecting(line)
        viewModelScope.launch {
            val stand = pruefen(line)
            _loginTest.value = stand
            if (stand !is LineConnectUiState.Connected) return@launch
            repository.addLine(line)
            onSaved(line)
        }
    }

    fun resetLoginTest() {
        _loginTest.value = LineConnectUiState.Idle
    }

    /** Meldet an der Line an und ruft danach [onConnected]; eine Ablehnung steht als Denied in [connectState]. */
    fun connectToLine(line: Line, onConnected: () -> Unit) {
        verbindung?.cancel()
        _connectState.value = LineConnectUiState.Connecting(line)
        verbindung = viewModelScope.launch {
            if (anmelden(line)) onConnected()
        }
    }

    /** Öffnet den Katalog der Line; ist sie nicht angemeldet, erst nach der Anmeldung. */
    fun enterBrowsing(line: Line, onReady: () -> Unit) {
        if (gesperrt != line) return connectToLine(line, onReady)
        if (_kanaele.value is ChannelsUiState.Error) ladeKanaele(line)
        onReady()
    }

    /** Prüft den Stand der Line beim Anbieter neu (und meldet nach dem Freigeben wieder an). */
    fun pruefeLineStand(line: Line) {
        viewModelScope.launch { anmelden(line) }
    }

    fun resetLineConnectState() {
        _connectState.value = LineConnectUiState.Idle
    }

    /** Gibt die Line frei, etwa beim Zurückgehen zur Line-Auswahl. */
    fun releaseCurrentLock() {
        verbindung?.cancel()
        gesperrt = null
        _connectState.value = LineConnectUiState.Idle
    }

    /** Gibt die Line im Standby frei und bricht laufende Anfragen ab; [pruefeLineStand] meldet wieder an. */
    fun releaseLockForStandby() {
        verbindung?.cancel()
        epgJob?.cancel()
        gesperrt = null
    }

    fun loadVodIfNeeded(line: Line) {
        if (filmeFuer == line.id && _filme.value !is ChannelsUiState.Error) return
        filmeFuer = line.id
        _filme.value = ChannelsUiState.Loading
        viewModelScope.launch {
            _filme.value = abfragen(ChannelsUiState::Error) { ChannelsUiState.Loaded(XtreamApi.filme(line)) }
        }
    }

    fun loadSeriesListIfNeeded(line: Line) {
        if (serienFuer == line.id && _serien.value !is SeriesUiState.Error) return
        serienFuer = line.id
        _serien.value = SeriesUiState.Loading
        viewModelScope.launch {
            _serien.value = abfragen(SeriesUiState::Error) { SeriesUiState.Loaded(XtreamApi.serien(line)) }
        }
    }

    /** Lädt das EPG der Sender in dieser Reihenfolge (Sender ohne EPG-Kennung werden übergangen). */
    fun epgFuerSender(channels: List<Channel>) {
        val line = gesperrt ?: return
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            for (channel in channels) {
                val kennung = channel.tvgId ?: continue
                val sendungen = abfragen({ null }) { XtreamApi.kurzEpg(line, channel) } ?: continue
                _epg.update { it + (kennung to sendungen) }
            }
        }
    }

    fun channelOrderFor(lineId: String, groupTitle: String): Flow<List<String>> = repository.channelOrder(lineId, groupTitle)

    fun pinnedChannelsFor(lineId: String, groupTitle: String): Flow<List<String>?> = repository.pinned(lineId, groupTitle)

    // Favoritenlisten und Reihenfolgen (Menü: Favoritenlisten, Gruppen sortieren).
    fun setChannelOrder(lineId: String, groupTitle: String, keys: List<String>) {
        viewModelScope.launch { repository.setChannelOrder(lineId, groupTitle, keys) }
    }

    fun setPinnedChannels(lineId: String, groupTitle: String, keys: List<String>) {
        viewModelScope.launch { repository.setPinned(lineId, groupTitle, keys) }
    }

    fun favoritenListe(lineId: String, storageKey: String): Flow<List<String>> = repository.favoritenListe(lineId, storageKey)

    fun favoritUmschalten(lineId: String, storageKey: String, key: String) {
        viewModelScope.launch { repository.favoritUmschalten(lineId, storageKey, key) }
    }

    fun kategorienReihenfolge(lineId: String, tab: String): Flow<List<String>> = repository.kategorienReihenfolge(lineId, tab)

    fun setKategorienReihenfolge(lineId: String, tab: String, namen: List<String>) {
        viewModelScope.launch { repository.setKategorienReihenfolge(lineId, tab, namen) }
    }

    // Wiedergabe: Fortsetzpunkte, Gesehen-Marken und Vorspann je Serie (Player).
    private val wiedergabe = ResumeStore(application)
    private val vorspann = IntroFingerprintStore(application)

    suspend fun loadResume(url: String): ResumePoint? = wiedergabe.load(url)

    fun saveResume(url: String, positionMs: Long, laengeMs: Long) {
        viewModelScope.launch { wiedergabe.save(url, positionMs, laengeMs) }
    }

    fun markWatched(contentKey: String) {
        viewModelScope.launch { wiedergabe.markWatched(contentKey) }
    }

    suspend fun loadIntroSkip(id: String): Long? = wiedergabe.loadIntroSkip(id)

    fun saveIntroSkip(id: String, endeMs: Long) {
        viewModelScope.launch { wiedergabe.saveIntroSkip(id, endeMs) }
    }

    /** Vergisst Vorspann-Ende und -Abdruck der Serie. */
    fun clearIntroSkip(id: String?) {
        id ?: return
        vorspann.forget(id)
        viewModelScope.launch { wiedergabe.clearIntroSkip(id) }
    }

    suspend fun loadIntroFingerprint(id: String): IntroFingerprintStore.Stored? = vorspann.load(id)

    fun saveIntroFingerprint(id: String, data: ByteArray) = vorspann.save(id, data)

    /** Im Bearbeiten-Modus gewählte Kategorien je Tab ("live", "vod", "series"). */
    fun sichtbareKategorien(lineId: String, tab: String): Flow<List<String>> = repository.sichtbareKategorien(lineId, tab)

    fun setSichtbareKategorien(lineId: String, tab: String, namen: Set<String>) {
        viewModelScope.launch { repository.setSichtbareKategorien(lineId, tab, namen) }
    }

    private suspend fun anmelden(line: Line): Boolean {
        val stand = pruefen(line)
        _connectState.value = stand
        if (stand !is LineConnectUiState.Connected) return false
        gesperrt = line
        repository.setLastLineId(line.id)
        if (katalogLine.value?.id != line.id) {
            katalogLine.value = line
            filmeFuer = null
            serienFuer = null
            _epg.value = emptyMap()
            ladeKanaele(line)
        }
        return true
    }

    /** Connected, Denied oder Error für die Line. */
    private suspend fun pruefen(line: Line): LineConnectUiState = try {
        abfragen({ LineConnectUiState.Error(line, it) }) { LineConnectUiState.Connected(line, XtreamApi.anmelden(line)) }
    } catch (e: XtreamApi.Abgelehnt) {
        LineConnectUiState.Denied(line)
    }

    private fun ladeKanaele(line: Line) {
        kanaeleJob?.cancel()
        _kanaele.value = ChannelsUiState.Loading
        kanaeleJob = viewModelScope.launch {
            _kanaele.value = abfragen(ChannelsUiState::Error) { ChannelsUiState.Loaded(XtreamApi.kanaele(line)) }
        }
    }

    /** Führt eine Anfrage aus; ist der Anbieter nicht erreichbar oder die Antwort unlesbar, gilt [fehler]. */
    private inline fun <T> abfragen(fehler: (String) -> T, anfrage: () -> T): T = try {
        anfrage()
    } catch (e: IOException) {
        fehler("Anbieter nicht erreichbar: ${e.message ?: e.javaClass.simpleName}")
    } catch (e: IllegalArgumentException) {
        fehler("Antwort des Anbieters unlesbar: ${e.message}")
    }
}
