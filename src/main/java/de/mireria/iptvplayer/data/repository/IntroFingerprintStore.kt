/*
 * Keeps one intro audio fingerprint per series as a file in the app's files folder: the
 * fingerprint bytes of the intro's last seconds, so a later episode can find where its intro ends.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import java.io.File

class IntroFingerprintStore(context: Context) {

    /** Ein gespeicherter Vorspann-Abdruck. */
    class Stored(val data: ByteArray)

    private val ordner = File(context.filesDir, "vorspann").apply { mkdirs() }

    private fun datei(seriesId: String) = File(ordner, seriesId.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".abdruck")

    fun load(seriesId: String): Stored? = datei(seriesId).takeIf { it.isFile }?.let { Stored(it.readBytes()) }

    fun save(seriesId: String, data: ByteArray) = datei(seriesId).writeBytes(data)

    fun forget(seriesId: String) = datei(seriesId).delete()
}
