/*
 * Builds settings-screen rows as composables: a group heading, a link, an on/off switch, a cycling
 * choice and a bounded number. Each row wraps its content in FocusableRow and lays it out through
 * ZeilenInhalt, with title and hint on the left and the value on the right. The rows keep no state
 * of their own. They show the value passed in and report changes through onClick or onChange, so
 * the caller must pass the new value back on recomposition. The choice and number rows also catch
 * left/right key presses on the row itself.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.AccentGold as accentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary as textSecondary

// Bausteine für Einstellungszeilen. Jede Zeile ist ein fokussierbares Ziel.

// Überschrift einer Einstellungsgruppe.
@Composable
fun EinstellungsGruppe(titel: String, modifier: Modifier = Modifier) {
    // Only padding is added to the caller's modifier, so the caller can still set width or
    // alignment.
    Text(
        text = titel,
        color = accentGold,
        style = MaterialTheme.typography.titleSmall,
        modifier = modifier.padding(top = 20.dp, start = 4.dp, bottom = 2.dp),
    )
}

// Link-Zeile — OK löst onClick aus; rechts steht der Wert oder ein Pfeil.
@Composable
fun EinstellungsLink(
    titel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hinweis: String? = null,
    wert: String? = null,
) {
    FocusableRow(onClick = onClick, modifier = modifier) {
        // When wert is null the row shows "›" instead, so a link always has something on its right
        // side.
        ZeilenInhalt(
            titel = titel,
            hinweis = hinweis,
            wert = wert ?: "›",
        )
    }
}

// Zweistufiger Schalter. OK toggelt direkt.
@Composable
fun EinstellungsSchalter(
    titel: String,
    an: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    hinweis: String? = null,
) {
    // The new value is derived from the current an, so an = true sends false. The displayed state
    // changes only once the caller passes the new value back in.
    FocusableRow(onClick = { onChange(!an) }, modifier = modifier) {
        ZeilenInhalt(
            titel = titel,
            hinweis = hinweis,
            wert = if (an) "An" else "Aus",
            wertBetont = an,
        )
    }
}

// Fester Satz von Optionen. OK rotiert weiter, ←/→ wechseln ebenfalls (ohne
// Focus-Wanderung).
@Composable
fun EinstellungsAuswahl(
    titel: String,
    optionen: List<String>,
    gewaehlt: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    hinweis: String? = null,
) {
    // One forward step, shared by OK and the right key so that both behave the same.
    val weiter = { auswahlSchritt(optionen, gewaehlt, 1, onChange) }
    FocusableRow(
        onClick = weiter,
        modifier = modifier.onKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Only KeyDown is handled. Returning true consumes the event so the arrow does not
            // move focus to a neighbouring row; other keys return false and pass on.
            when (ev.key) {
                Key.DirectionLeft -> { auswahlSchritt(optionen, gewaehlt, -1, onChange); true }
                Key.DirectionRight -> { weiter(); true }
                else -> false
            }
        },
    ) {
        // An out-of-range gewaehlt falls back to the first option, and an empty list falls back to
        // an empty label, so the label lookup never throws.
        val beschriftung =
            optionen.getOrNull(gewaehlt) ?: optionen.firstOrNull().orEmpty()
        ZeilenInhalt(
            titel = titel,
            hinweis = hinweis,
            wert = if (optionen.size > 1) "‹ $beschriftung ›" else beschriftung,
        )
    }
}

// Wertzahl mit −/+ (oder ←/→), begrenzt auf den Bereich. Die Tippflächen sind für
// Touch-Bedienung, ←/→ wirken auf der fokussierten Zeile.
@Composable
fun EinstellungsWert(
    titel: String,
    wert: Int,
    bereich: IntRange,
    schritt: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    hinweis: String? = null,
    anzeige: (Int) -> String = { it.toString() },
) {
    // Moves one schritt in the given direction and clamps to bereich. For example, wert 95,
    // schritt 10 and bereich 0..100 give 105, which is clamped to 100. onChange is skipped when
    // the clamped value equals wert, so pressing at a limit reports nothing.
    fun nudge(richtung: Int) {
        val neu = (wert + richtung * schritt).coerceIn(bereich.first, bereich.last)
        if (neu != wert) onChange(neu)
    }
    // OK does nothing on this row; changes come only from the left/right keys or the tap buttons.
    FocusableRow(
        onClick = {},
        modifier = modifier.onKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (ev.key) {
                Key.DirectionLeft -> { nudge(-1); true }
                Key.DirectionRight -> { nudge(1); true }
                else -> false
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                // wert = null suppresses ZeilenInhalt's own value text, because the number is
                // drawn between the buttons instead.
                ZeilenInhalt(titel = titel, hinweis = hinweis, wert = null)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TippKnopf(zeichen = "−", onClick = { nudge(-1) })
                Text(
                    text = anzeige(wert),
                    color = accentGold,
                    style = MaterialTheme.typography.titleMedium,
                )
                TippKnopf(zeichen = "+", onClick = { nudge(1) })
            }
        }
    }
}

/**
 * Wraps in both directions. With three options, stepping -1 from index 0 gives 2, and stepping +1
 * from 2 gives 0. With fewer than two options no change is reported.
 */
private fun auswahlSchritt(optionen: List<String>, gewaehlt: Int, richtung: Int, onChange: (Int) -> Unit) {
    if (optionen.size < 2) return
    // floorMod rather than % keeps the result non-negative when stepping left from 0.
    val neu = Math.floorMod(gewaehlt + richtung, optionen.size)
    onChange(neu)
}

// Beschriftung links (füllt den Platz, darf umbrechen), Wert rechts.
@Composable
private fun ZeilenInhalt(titel: String, hinweis: String?, wert: String?, wertBetont: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the column take the remaining width, which pushes the value to the right
        // edge and lets long titles wrap.
        Column(modifier = Modifier.weight(1f)) {
            Text(titel, style = MaterialTheme.typography.titleMedium)
            if (hinweis != null) {
                Text(hinweis, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (wert != null) {
            Text(
                text = wert,
                color = if (wertBetont) accentGold else textSecondary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
    }
}

// Kleine Tipp-Fläche für Touch-Nutzer. Nicht fokussierbar — die Fokus-Bedienung ist
// schon über die fokussierte Zeile (←/→) belegt.
@Composable
private fun TippKnopf(zeichen: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .focusProperties { canFocus = false }
            .border(1.5.dp, accentGold.copy(alpha = 0.55f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(zeichen, style = MaterialTheme.typography.titleLarge)
    }
}
