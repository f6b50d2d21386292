/*
 * A button for the remote: the resting fill from the palette, and in focus the focus colour as its
 * fill with dark text, so the chosen button is visible from the couch.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import de.mireria.iptvplayer.ui.theme.BackgroundDark
import de.mireria.iptvplayer.ui.theme.KnopfFuellungRuhe
import de.mireria.iptvplayer.ui.theme.LocalFokusFarbe
import de.mireria.iptvplayer.ui.theme.TextPrimary

@Composable
fun TvKnopf(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    var fokussiert by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { fokussiert = it.isFocused },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (fokussiert) LocalFokusFarbe.current else KnopfFuellungRuhe,
            contentColor = if (fokussiert) BackgroundDark else TextPrimary,
        ),
        content = content,
    )
}
