package de.mireria.iptvplayer.ui.theme

import androidx.compose.ui.graphics.Color

/** Die aktuelle Infoleisten-Einstellung: Farbe und Verlauf. */
data class InfoleistenStil(
    val farbe: Color = INFOLEISTEN_FARBEN.first().farbe,
    val verlauf: InfoleistenVerlauf = InfoleistenVerlauf.HOCH,
)
