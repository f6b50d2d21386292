/*
 * The focusable, clickable row every list and settings page is built from: on focus it grows by
 * the chosen percentage (LocalRowFocusScalePercent) and gets a frame in the chosen focus colour
 * (LocalFokusFarbe); OK or a tap calls onClick. Also fokusRahmen, the same focus frame for any
 * element that is focusable by itself (icon buttons), which reports its focus to the caller.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.LocalFokusFarbe
import de.mireria.iptvplayer.ui.theme.LocalRowFocusScalePercent
import de.mireria.iptvplayer.ui.theme.SurfaceDark

private val ZeilenForm = RoundedCornerShape(10.dp)

@Composable
fun FocusableRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = SurfaceDark,
    content: @Composable () -> Unit,
) {
    var fokussiert by remember { mutableStateOf(false) }
    val wachstum = LocalRowFocusScalePercent.current
    val rahmen = LocalFokusFarbe.current
    // The caller's modifier comes first, so its focus requester and key handlers sit in front of
    // the focus target that clickable brings.
    Box(
        modifier
            .fillMaxWidth()
            .scale(if (fokussiert) 1 + wachstum / 100f else 1f)
            .onFocusChanged { fokussiert = it.isFocused }
            .border(3.dp, if (fokussiert) rahmen else Color.Transparent, ZeilenForm)
            .background(containerColor, ZeilenForm)
            .clip(ZeilenForm)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        content()
    }
}

/** Füllt das Element im Fokus mit [fokusFarbe] in [shape] und meldet jeden Fokuswechsel. */
fun Modifier.fokusRahmen(shape: Shape, fokusFarbe: Color, onFocusChange: (Boolean) -> Unit = {}): Modifier =
    composed {
        var fokussiert by remember { mutableStateOf(false) }
        onFocusChanged {
            fokussiert = it.isFocused
            onFocusChange(it.isFocused)
        }.background(if (fokussiert) fokusFarbe else Color.Transparent, shape)
    }
