/*
 * The app's Material theme from the dark palette in Color.kt, the choosable focus colours, and the
 * composition locals the main activity fills from the stored settings: the focus colour and how
 * far a focused row grows.
 */
package de.mireria.iptvplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import de.mireria.iptvplayer.data.repository.UiSettingsRepository

/** Wählbare Rahmenfarben der Auswahl; die erste ist die Vorgabe. */
val FOKUS_FARBEN: List<FokusFarbe> = listOf(
    FokusFarbe("Hellgold", FokusRing),
    FokusFarbe("Gold", AccentGold),
    FokusFarbe("Türkis", AccentTeal),
    FokusFarbe("Orange", AccentOrange),
    FokusFarbe("Weiß", Color.White),
    FokusFarbe("Grün", StatusGreen),
)

/** Farbe des Rahmens um das fokussierte Element. */
val LocalFokusFarbe = compositionLocalOf { FOKUS_FARBEN.first().farbe }

/** Um wie viel Prozent eine fokussierte Zeile wächst. */
val LocalRowFocusScalePercent = compositionLocalOf { UiSettingsRepository.DEFAULT_ROW_FOCUS_SCALE_PERCENT }

@Composable
fun IptvPlayerTheme(inhalt: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AccentTeal,
            secondary = AccentGold,
            tertiary = AccentOrange,
            background = BackgroundDark,
            surface = SurfaceDark,
            surfaceVariant = SurfaceVariantDark,
            onBackground = TextPrimary,
            onSurface = TextPrimary,
            onSurfaceVariant = TextSecondary,
        ),
        content = inhalt,
    )
}

/** Der gespeicherte Name des Verlaufs als Wert; leer oder unbekannt ist die Vorgabe HOCH. */
fun infoleistenVerlauf(name: String): InfoleistenVerlauf =
    InfoleistenVerlauf.entries.firstOrNull { it.name == name } ?: InfoleistenVerlauf.HOCH
