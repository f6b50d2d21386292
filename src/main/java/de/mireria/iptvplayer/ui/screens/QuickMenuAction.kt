/*
 * Lists the closed set of actions the player's quick menu can produce, so a when over them is
 * checked for exhaustiveness.
 */
package de.mireria.iptvplayer.ui.screens

/**
 * Aktion aus dem Schnellmenü des Players.
 */
internal sealed interface QuickMenuAction {

    /**
     * Each parameterless action is a data object: one shared instance with a readable toString.
     */
    data object AudioTrack : QuickMenuAction

    data object Subtitles : QuickMenuAction

    data object Settings : QuickMenuAction

    data object Channels : QuickMenuAction

    data object Epg : QuickMenuAction

    data object Record : QuickMenuAction

    data object Cinema : QuickMenuAction

    data object SitzSchild : QuickMenuAction

    data object ZuLive : QuickMenuAction

    data object Exit : QuickMenuAction

    data object Leinwand : QuickMenuAction

    data object TonVersatz : QuickMenuAction

    data object IntroMark : QuickMenuAction

    data object IntroForget : QuickMenuAction

    data object Favorite : QuickMenuAction

    data object EinsUndEins : QuickMenuAction

    data object Extern : QuickMenuAction

    data object Volume : QuickMenuAction

    data object Stereo3d : QuickMenuAction

    /**
     * listIndex picks which extra favorites list is meant, and equality compares it, so two
     * entries with the same index are equal.
     */
    data class ExtraFavorite(val listIndex: Int) : QuickMenuAction

    /**
     * Actions with equal text compare equal.
     */
    data class Zeitversatz(val text: String) : QuickMenuAction
}
