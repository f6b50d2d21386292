/*
 * Collects the zap times the player measures (from the channel switch to the first picture) for
 * the "Umschaltzeit" page; kept in memory for this run of the app.
 */
package de.mireria.iptvplayer.util

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** Eine Umschaltzeit, und ob dabei schnelles Umschalten an war. */
@Serializable
data class ZapMessung(val atMs: Long, val zapMs: Long, val fastZap: Boolean)

object ZapDiagnostics {
    private val protokoll = DiagnoseProtokoll(null, ZapMessung.serializer())

    val messungen: StateFlow<List<ZapMessung>> get() = protokoll.eintraege

    fun record(zapMs: Long, fastZap: Boolean) =
        protokoll.anhaengen(ZapMessung(System.currentTimeMillis(), zapMs, fastZap))
}
