/*
 * A jump order from a launcher (a home-screen shortcut or channel): the intent that starts the
 * app names a target in its extra "de.mireria.iptvplayer.launcher.ZIEL" (live, filme, serien,
 * aufnahmen, programmfuehrer or kanal; kanal with the channel's favourite key in ".KANAL" or else
 * the last channel LetzterSender remembered, and an optional zap list in ".ZAPPLISTE"). The order
 * waits in [auftrag] until the navigation graph fetches it with [abholen].
 */
package de.mireria.iptvplayer.launcher

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate

object LauncherSprung {

    sealed class Ziel {
        data object Live : Ziel()
        data object Filme : Ziel()
        data object Serien : Ziel()
        data object Aufnahmen : Ziel()
        data object Programmfuehrer : Ziel()
        data class Kanal(val zappListe: List<String>?, val favoritenSchluessel: String?) : Ziel()
    }

    const val EXTRA_ZIEL = "de.mireria.iptvplayer.launcher.ZIEL"
    const val EXTRA_KANAL = "de.mireria.iptvplayer.launcher.KANAL"
    const val EXTRA_ZAPPLISTE = "de.mireria.iptvplayer.launcher.ZAPPLISTE"

    private val offen = MutableStateFlow<Ziel?>(null)

    /** Der noch nicht abgeholte Auftrag. */
    val auftrag: StateFlow<Ziel?> = offen

    /** Nimmt den Auftrag aus einem Start-Intent an; ein Intent ohne Ziel ändert nichts. */
    fun annehmen(context: Context, intent: Intent?) {
        val ziel = when (intent?.getStringExtra(EXTRA_ZIEL)) {
            "live" -> Ziel.Live
            "filme" -> Ziel.Filme
            "serien" -> Ziel.Serien
            "aufnahmen" -> Ziel.Aufnahmen
            "programmfuehrer" -> Ziel.Programmfuehrer
            "kanal" -> Ziel.Kanal(
                intent.getStringArrayExtra(EXTRA_ZAPPLISTE)?.toList(),
                intent.getStringExtra(EXTRA_KANAL) ?: LetzterSender.schluessel(context),
            )
            else -> return
        }
        offen.value = ziel
    }

    /** Holt den Auftrag ab; danach ist keiner mehr offen. */
    fun abholen(): Ziel? = offen.getAndUpdate { null }
}
