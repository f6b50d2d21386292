/*
 * Paints the background of header and footer bars from an InfoleistenStil. The composable variant
 * reads the style from a composition local, downgrades the tall gradient on short screens, and
 * passes the result to the plain variant. The plain variant draws either a solid fill or a
 * vertical gradient. The first preset colour in the list is also the default colour of
 * InfoleistenStil.
 */
@file:JvmName("InfoleistenStilKt")

package de.mireria.iptvplayer.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/** Unter dieser Bildschirmhöhe (dp) wird der Verlauf 'Hoch' als 'Niedrig' gezeigt. */
private const val KNAPPE_HOEHE_DP = 500

/**
 * Wählbare Hintergrundfarben für Kopf-/Fußleisten.
 *
 * Das Schwarz ist mit der Haupt-Hintergrundfarbe identisch. Die erste Farbe ist die Vorgabe
 * (Nachtblau).
 */
val INFOLEISTEN_FARBEN: List<InfoleistenFarbe> = listOf(
    InfoleistenFarbe("Nachtblau", Color(0xFF0C1E70)),
    InfoleistenFarbe("Schwarz", BackgroundDark),
    InfoleistenFarbe("Petrol", Color(0xFF0A3A44)),
    InfoleistenFarbe("Anthrazit", Color(0xFF262B31)),
    InfoleistenFarbe("Bordeaux", Color(0xFF4A0D1F)),
    InfoleistenFarbe("Tannengrün", Color(0xFF0D3A22)),
)

/**
 * Without a provider higher in the tree, readers get the default style: the first preset colour
 * with the HOCH gradient.
 */
val LocalInfoleistenStil = compositionLocalOf { InfoleistenStil() }

/**
 * Malt die Leiste mit gewählter Farbe und Verlauf: bei AUS eine feste Fläche, sonst ein Verlauf
 * von transparent zur Farbe, der um den Überstand über den Inhalt hinausreicht.
 */
fun Modifier.infoleistenHintergrund(stil: InfoleistenStil): Modifier = when (stil.verlauf) {
    // AUS has no gradient or padding, only the colour at 88% opacity. In the gradient branch the
    // background is set before the padding, so the gradient fills the overhang as well as the
    // content area.
    InfoleistenVerlauf.AUS -> background(stil.farbe.copy(alpha = 0.88f))
    else -> background(
        Brush.verticalGradient(
            0f to Color.Transparent,
            0.45f to stil.farbe.copy(alpha = 0.78f),
            1f to stil.farbe.copy(alpha = 0.97f),
        ),
    ).padding(top = stil.verlauf.ueberstand.dp)
}

/**
 * Die Leisten-Variante für den momentanen Bildschirm: nimmt den Stil aus [LocalInfoleistenStil]
 * und zeigt 'Hoch' auf niedrigen Bildschirmen als 'Niedrig'.
 */
@Composable
fun Modifier.infoleistenHintergrund(): Modifier {
    val stil = LocalInfoleistenStil.current
    // For example, a screen 480 dp high is below 500, so HOCH becomes NIEDRIG and the overhang
    // shrinks from 110 to 48 dp.
    val knapp = LocalConfiguration.current.screenHeightDp < KNAPPE_HOEHE_DP
    val effektiv = if (knapp && stil.verlauf == InfoleistenVerlauf.HOCH)
        stil.copy(verlauf = InfoleistenVerlauf.NIEDRIG) else stil
    return infoleistenHintergrund(effektiv)
}
