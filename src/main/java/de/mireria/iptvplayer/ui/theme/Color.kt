/*
 * Defines the fixed dark palette as ARGB Compose colours for backgrounds, surfaces, accents, text,
 * the progress track, status and the focus ring.
 */
package de.mireria.iptvplayer.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Same value as the 'Schwarz' entry in INFOLEISTEN_FARBEN.
 */
val BackgroundDark = Color(0xFF0A0F14)
val SurfaceDark = Color(0xFF141B22)
val SurfaceVariantDark = Color(0xFF1F2A33)

val AccentTeal = Color(0xFF00C2A8)
val AccentOrange = Color(0xFFFF8A00)
val AccentGold = Color(0xFFD4AF6A)

val TextPrimary = Color(0xFFF2F5F7)
val TextSecondary = Color(0xFFA9B4BC)

val ProgressTrack = Color(0xFF2B3841)
val StatusGreen = Color(0xFF2ECC71)
val FokusRing = Color(0xFFFFE7B0)

/** Füllfarbe der Knöpfe im Ruhezustand. */
val KnopfFuellungRuhe = Color(0xFF22303C)
