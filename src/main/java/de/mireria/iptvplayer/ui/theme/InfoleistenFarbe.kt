package de.mireria.iptvplayer.ui.theme

import androidx.compose.ui.graphics.Color

/** Eine wählbare Hintergrundfarbe für Kopf-/Fußleisten, mit Namen. */
data class InfoleistenFarbe(val name: String, val farbe: Color)
