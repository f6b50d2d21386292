/*
 * The app's window (launcher activity, also hosted on the VR cinema's app panel): the navigation
 * graph in the app theme, with the focus colour, focus growth and info-bar style taken from the
 * stored settings, and the message banner over it (fed by Nachrichten). Keys the screens leave unused arrive here:
 * back (and L2) become BackKeyEvents, the menu key MenuKeyEvents, colour keys ColorKey events.
 */
package de.mireria.iptvplayer

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.components.NachrichtenBand
import de.mireria.iptvplayer.ui.navigation.NavGraph
import de.mireria.iptvplayer.ui.theme.FOKUS_FARBEN
import de.mireria.iptvplayer.ui.theme.INFOLEISTEN_FARBEN
import de.mireria.iptvplayer.ui.theme.InfoleistenStil
import de.mireria.iptvplayer.ui.theme.IptvPlayerTheme
import de.mireria.iptvplayer.ui.theme.LocalFokusFarbe
import de.mireria.iptvplayer.ui.theme.LocalInfoleistenStil
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.ui.theme.infoleistenVerlauf
import de.mireria.iptvplayer.util.BackKeyEvents
import de.mireria.iptvplayer.util.ColorKey
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.Nachrichten
import de.mireria.iptvplayer.util.ScreenPowerEvents
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenPowerEvents.registrieren(this)
        val einstellungen = UiSettingsRepository(applicationContext)
        setContent {
            val wachstum by einstellungen.rowFocusScalePercent
                .collectAsState(UiSettingsRepository.DEFAULT_ROW_FOCUS_SCALE_PERCENT)
            val fokusFarbe by einstellungen.fokusFarbe.collectAsState(0)
            val leistenFarbe by einstellungen.infoleisteFarbe.collectAsState(1)
            val leistenVerlauf by einstellungen.infoleisteVerlauf.collectAsState("")
            // Nachrichten des Support-Dienstes: beim Start und dann alle 15 Minuten.
            LaunchedEffect(Unit) {
                while (true) {
                    runCatching { Nachrichten.abholen(applicationContext) }
                    delay(15 * 60_000L)
                }
            }
            IptvPlayerTheme {
                CompositionLocalProvider(
                    LocalFokusFarbe provides FOKUS_FARBEN[fokusFarbe.coerceIn(0, FOKUS_FARBEN.lastIndex)].farbe,
                    LocalRowFocusScalePercent provides wachstum,
                    LocalInfoleistenStil provides InfoleistenStil(
                        farbe = (INFOLEISTEN_FARBEN.getOrNull(leistenFarbe) ?: INFOLEISTEN_FARBEN.first()).farbe,
                        verlauf = infoleistenVerlauf(leistenVerlauf),
                    ),
                ) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Box(Modifier.fillMaxSize()) {
                            NavGraph(einstellungen)
                            NachrichtenBand()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        ScreenPowerEvents.abmelden(this)
        super.onDestroy()
    }

    /**
     * Zurück geht erst an die Views (der Player schließt so seine Overlays); was keine verbraucht,
     * geht an BackKeyEvents, damit nur der NavBackHandler entscheidet und nicht zusätzlich die
     * eingebaute Rücknavigation des NavHost.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && !window.superDispatchKeyEvent(event)) BackKeyEvents.emit()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (handleDeviceSpecificKey(keyCode)) return true
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> MenuKeyEvents.emit()
            else -> ColorKey.ausTaste(keyCode)?.let { ColorKey.emit(it) } ?: return super.onKeyDown(keyCode, event)
        }
        return true
    }
}
