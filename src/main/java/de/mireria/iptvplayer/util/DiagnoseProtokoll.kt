/*
 * A small persisted log for the diagnostics objects: the newest entries as a StateFlow for the
 * diagnostics pages, and the same entries as JSON lines in a file under filesDir, so the log
 * survives a restart (and a crash). Without a file name it only keeps memory.
 */
package de.mireria.iptvplayer.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class DiagnoseProtokoll<T>(
    private val dateiname: String?,
    private val serializer: KSerializer<T>,
    private val hoechstens: Int = 50,
) {
    private var datei: File? = null
    private val _eintraege = MutableStateFlow<List<T>>(emptyList())
    val eintraege: StateFlow<List<T>> = _eintraege.asStateFlow()

    /** Liest die Datei ein; unlesbare Zeilen (z. B. halb geschrieben) werden übersprungen. */
    @Synchronized
    fun laden(context: Context) {
        val f = File(context.filesDir, dateiname ?: return)
        datei = f
        val gelesen = if (f.exists()) {
            f.readLines().mapNotNull { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() }
        } else {
            emptyList()
        }
        _eintraege.value = gelesen.takeLast(hoechstens)
    }

    @Synchronized
    fun anhaengen(eintrag: T) {
        val neu = (_eintraege.value + eintrag).takeLast(hoechstens)
        _eintraege.value = neu
        datei?.writeText(neu.joinToString("") { Json.encodeToString(serializer, it) + "\n" })
    }
}
