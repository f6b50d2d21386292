/*
 * Fills the whole available area with a splash drawable, cropped to keep its aspect ratio, as the
 * backdrop while connecting; it takes no parameters and holds no state.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import de.mireria.iptvplayer.R

/** Hintergrundbild für die Verbindungsseite. */
@Composable
fun ConnectingBackgroundScreen() {
    Image(
        painter = painterResource(id = R.drawable.bg_splash),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
