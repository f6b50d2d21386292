/*
 * Models the two responses to a stall: only reporting it, or reloading the title directly. Both
 * carry the measured stall time in milliseconds.
 */
package de.mireria.iptvplayer.ui.screens

internal sealed interface WachhundTat {
    val stillstandMs: Long

    /** Den Stillstand nur melden. */
    data class Melden(val nurBild: Boolean, override val stillstandMs: Long) : WachhundTat

    /** Der Wachhund lädt den Titel selbst neu. */
    data class NeuLaden(
        val nurBild: Boolean,
        override val stillstandMs: Long,
        val beimAnlauf: Boolean,
        val runde: Int = 0,
        val von: Int = 0,
    ) : WachhundTat
}
