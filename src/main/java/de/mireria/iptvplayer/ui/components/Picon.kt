/*
 * A channel logo ("Picon") loaded through the app's Coil image loader; without a logo address an
 * empty tile of the same size keeps the rows aligned.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.ui.theme.SurfaceVariantDark

@Composable
fun Picon(url: String?, size: Dp) {
    val kachel = Modifier.size(size).clip(RoundedCornerShape(6.dp)).background(SurfaceVariantDark)
    if (url.isNullOrBlank()) {
        Box(kachel)
    } else {
        AsyncImage(model = url, contentDescription = null, modifier = kachel, contentScale = ContentScale.Fit)
    }
}
