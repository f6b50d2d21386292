package de.mireria.iptvplayer.ui.theme

import androidx.compose.ui.graphics.Color

/** Eine wählbare Fokus-/Akzentfarbe mit Namen. */
data class FokusFarbe(val name: String, val farbe: Color)
