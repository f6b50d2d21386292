/*
 * Matches the display's refresh mode to the stream's frame rate. A live fps reading is snapped to
 * a common broadcast rate, then a mode with the current resolution is chosen whose refresh rate is
 * an integer multiple of that rate. That mode is requested through the window's preferred display
 * mode id. The composable switches only after the rate has stayed unchanged for a waiting period,
 * requests mode 0 when turned off, and on dispose resets late and forces a redraw. Everything
 * returns early while bildfrequenzMoeglich is false.
 */
package de.mireria.iptvplayer.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Display
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Ob die Bildfrequenz des Ausgabegeräts an die Sendung angeglichen werden darf.
 * Derzeit abgeschaltet.
 */
val bildfrequenzMoeglich: Boolean
    get() = false

private const val StabilMs = 3000L
private const val RueckschaltVerzugMs = 600L

/**
 * Ermittelt aus der Live-Bildfrequenz die übliche Sendungsrate — z. B. 24.04 → 24, 60.02 → 60,
 * 23.97 → 23,976 (Film/NTSC), 29.93 → 29,97.
 */
internal fun ueblicheRate(fps: Float): Float {
    // Nur Raten innerhalb von 0,5 % Abweichung kommen in Frage.
    val passende = UeblicheRaten.filter { rate ->
        abs(fps - rate) <= 0.005f * rate
    }
    // For example, 23.97 lies within 0.5 % of both 23.976 and 24 (tolerance about 0.12), and the
    // closer one, 23.976, wins. If no common rate is that close, the raw fps is returned.
    return passende.minByOrNull { rate -> abs(fps - rate) } ?: fps
}

private val UeblicheRaten =
    floatArrayOf(
        23.976f,
        24f,
        25f,
        29.97f,
        30f,
        48f,
        50f,
        59.94f,
        60f,
    )

/**
 * Wählt zur Sendungsrate einen Bildmodus gleicher Auflösung, dessen Frequenz ein ganzzahliges
 * Vielfaches der Rate ist. Passt der aktuelle Modus schon, bleibt er gewählt; sonst gewinnt der
 * niedrigste passende Modus ab 47 Hz, ersatzweise der höchste. Ohne Treffer: null.
 */
internal fun passenderModus(modi: List<Bildmodus>, aktuell: Bildmodus, fps: Float): Bildmodus? {
    if (fps <= 1f) return null
    val rate = ueblicheRate(fps)
    val treffer =
        modi.filter { modus ->
            modus.breite == aktuell.breite &&
                modus.hoehe == aktuell.hoehe &&
                vielfaches(modus.hz, rate)
        }
    if (treffer.isEmpty()) return null
    // If the current mode already fits, it is kept so that no needless switch happens.
    if (treffer.any { modus -> modus.id == aktuell.id }) return aktuell
    // Example with rate 24 and modes 24, 48 and 60 Hz: 24 and 48 are multiples, while 60 is not (k
    // rounds to 3 and 72 is far off). 48 is chosen as the lowest at or above 47 Hz.
    return treffer.filter { modus -> modus.hz >= 47f }.minByOrNull { modus -> modus.hz }
        ?: treffer.maxByOrNull { modus -> modus.hz }
}

private fun vielfaches(
    hz: Float,
    fps: Float,
): Boolean {
    val k = (hz / fps).roundToInt()
    // The tolerance is 0.05 % of hz. So 59.94 counts as 2 × 29.97, while 60 does not (off by 0.06
    // against about 0.03). The condition k ≥ 1 rejects refresh rates below half the rate.
    return k >= 1 && abs(hz - k * fps) <= 0.0005f * hz
}

private fun alsBildmodus(mode: Display.Mode) =
    Bildmodus(mode.modeId, mode.physicalWidth, mode.physicalHeight, mode.refreshRate)

/** Die Bildfrequenzen des Displays in der aktuellen Auflösung, z. B. "50 / 59.94 / 60 Hz". */
fun bildfrequenzenText(context: Context): String? {
    // Returns null without an Activity or while the view is not attached to a display.
    val display = context.findActivity()?.window?.decorView?.display ?: return null
    val aktuell = display.mode
    return display.supportedModes
        .filter { mode ->
            mode.physicalWidth == aktuell.physicalWidth && mode.physicalHeight == aktuell.physicalHeight
        }
        .map { mode -> mode.refreshRate }
        .sorted()
        .joinToString(" / ") { hz ->
            if (abs(hz - hz.roundToInt()) < 0.01f) hz.roundToInt().toString() else "%.2f".format(hz)
        }
        .ifEmpty { null }
        ?.let { text -> "$text Hz" }
}

/**
 * Schaltet, solange [an] gilt, nach einer Wartezeit auf einen zur Sendung passenden Bildmodus;
 * ohne [an] und beim Verlassen wird wieder der Standardmodus gesetzt.
 */
@Composable
fun BildfrequenzAngleichen(
    an: Boolean,
    bilderJeSekunde: () -> Float,
) {
    if (!bildfrequenzMoeglich) return
    val context = LocalContext.current
    val fenster = remember(context) { context.findActivity()?.window }
    // Rate is recomputed on every recomposition and is a key of the effect below. Any change
    // restarts the effect and cancels the pending delay, which is how stability is enforced.
    var rate = 0f
    if (an) {
        val fps = bilderJeSekunde()
        if (fps > 1f) rate = ueblicheRate(fps)
    }
    LaunchedEffect(fenster, an, rate) {
        val w = fenster ?: return@LaunchedEffect
        if (!an) {
            w.bildmodusSetzen(0)
            return@LaunchedEffect
        }
        if (rate <= 0f) return@LaunchedEffect
        // Erst schalten, wenn die Rate eine Weile stabil geblieben ist.
        delay(StabilMs)
        val display = w.decorView.display ?: return@LaunchedEffect
        val modi = display.supportedModes.map { mode -> alsBildmodus(mode) }
        // Passing the current mode restricts candidates to its resolution.
        val ziel = passenderModus(modi, alsBildmodus(display.mode), rate) ?: return@LaunchedEffect
        w.bildmodusSetzen(ziel.id)
    }
    DisposableEffect(fenster) {
        onDispose {
            fenster?.spaeterZuruecksetzen()
        }
    }
}

/** Setzt den Standardmodus verzögert zurück und lässt die Ansicht danach neu zeichnen. */
private fun Window.spaeterZuruecksetzen() {
    val ansicht = decorView
    // The reset runs after a delay, and a second delay later the view is invalidated and laid out
    // again to redraw after the mode change.
    ansicht.postDelayed({
        bildmodusSetzen(0)
        ansicht.postDelayed({
            ansicht.invalidate()
            ansicht.requestLayout()
        }, RueckschaltVerzugMs)
    }, RueckschaltVerzugMs)
}

/** Bevorzugter Display-Modus; 0 heißt Standard. */
private fun Window.bildmodusSetzen(id: Int) {
    val attrs = attributes
    // Skipping an unchanged id avoids reassigning attributes, which pushes a window update.
    if (attrs.preferredDisplayModeId == id) return
    attrs.preferredDisplayModeId = id
    attributes = attrs
}

private fun Context.findActivity(): Activity? {
    var ctx = this
    // Unwraps ContextWrapper layers until an Activity is found. Returns null at the first context
    // that is neither.
    while (ctx !is Activity) {
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext
    }
    return ctx
}
