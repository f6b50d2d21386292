/*
 * Lists the gradient heights a bar can use, each with a display title and an overhang in dp that
 * is added as top padding.
 */
package de.mireria.iptvplayer.ui.theme

/**
 * Wie weit die Infoleiste ins Bild reicht.
 *
 * • HOCH    — hoher Verlauf.
 * • NIEDRIG — flacherer Verlauf.
 * • AUS     — keine Verlaufsfläche: volle, feste Farbe.
 *
 * Der Überstand (dp) ist die Verlaufsfläche oberhalb des Leisteninhalts.
 */
enum class InfoleistenVerlauf(val titel: String, val ueberstand: Int) {
    HOCH("Hoch (wie 1&1)", 110),
    NIEDRIG("Niedrig", 48),
    AUS("Aus (Fläche)", 0),
}
