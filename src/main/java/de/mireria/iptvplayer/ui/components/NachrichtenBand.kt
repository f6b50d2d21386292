/*
 * Shows a non-interactive message banner in the bottom-right corner of an enclosing Box while the
 * shared Nachrichten.aktuelle state holds a message. The composable collects that state and copies
 * the message text into a remembered local. AnimatedVisibility fades and slides the card in when
 * the value turns non-null and fades it out when it returns to null. It must be called inside a
 * BoxScope because it positions itself with align.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.AccentGold as accentGold
import de.mireria.iptvplayer.ui.theme.BackgroundDark as backgroundDark
import de.mireria.iptvplayer.util.Nachrichten

/**
 * Ein minimaler Nachrichten-Banner, der unten rechts einblendet,
 * sobald eine [de.mireria.iptvplayer.data.net.Nachricht] aktuell ist.
 *
 * Der sichtbare Text bleibt nach Ausblenden des Banners erhalten
 * (`letzterText`), damit die Ausblend-Animation den Text weiter zeigt,
 * statt ihn sofort verschwinden zu lassen. Der Banner ist nicht
 * interaktiv.
 */
@Composable
fun BoxScope.NachrichtenBand() {
    // Each new value of Nachrichten.aktuelle triggers recomposition; null means there is no
    // message to show.
    val nachricht by Nachrichten.aktuelle.collectAsState()
    var letzterText by remember { mutableStateOf("") }

    // Runs on every recomposition: a present message replaces the stored text, while null leaves
    // the previous text untouched.
    nachricht?.let { letzterText = it.text }

    // Entry combines a fade with a slide that starts half the banner's own height below its final
    // position, so a card 60 px tall starts 30 px lower. Exit only fades.
    AnimatedVisibility(
        visible = nachricht != null,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 32.dp, bottom = 32.dp),
        enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
        exit = fadeOut(),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = backgroundDark.copy(alpha = 0.94f),
            border = BorderStroke(1.dp, accentGold.copy(alpha = 0.7f)),
        ) {
            // widthIn caps the card at 520dp, so long text wraps onto further lines instead of
            // widening it, while short text keeps the card narrow.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A fixed heading that appears above every message.
                Text(
                    text = "Nachricht",
                    color = accentGold,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Reads letzterText instead of nachricht because nachricht is already null while
                // the exit animation is still running.
                Text(
                    text = letzterText,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
