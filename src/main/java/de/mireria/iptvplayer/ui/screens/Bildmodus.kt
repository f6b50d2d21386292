package de.mireria.iptvplayer.ui.screens

/** Bildmodus ohne Android-Display-Typ. */
internal data class Bildmodus(
    val id: Int,
    val breite: Int,
    val hoehe: Int,
    val hz: Float,
)
