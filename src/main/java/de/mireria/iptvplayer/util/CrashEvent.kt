package de.mireria.iptvplayer.util

import kotlinx.serialization.Serializable

/**
 * Strukturiertes Absturz-Ereignis, serialisierbar fuer die Ablage als JSON.
 */
@Serializable
data class CrashEvent(
    val atMs: Long,
    val typ: String,
    val nachricht: String,
    val stelle: String,
    val stapel: String,
    val freierSpeicherMb: Int,
    val maxSpeicherMb: Int,
    val versionsname: String,
    val geraet: String = "",
)
