/*
 * Acts both as the Application and as Coil's ImageLoaderFactory, so Coil builds its app-wide image
 * loader through newImageLoader.
 */
package de.mireria.iptvplayer

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.erinnerung.Erinnerungen
import de.mireria.iptvplayer.util.CrashDiagnostics
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.MemoryBudget
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Anwendungsobjekt der App: startet die Diagnosen und stellt alle geplanten
 * Erinnerungen im Hintergrund wieder her (siehe [Erinnerungen.allesNeuStellen]).
 */
class IptvPlayerApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // The three diagnostics are set up synchronously on the main thread before any background
        // work starts.
        FreezeDiagnostics.init(this)
        CrashDiagnostics.init(this, "3.75.3-solo")
        PlaybackErrorDiagnostics.init(this)

        val anwendung = this
        // The scope is not tied to any lifecycle and is never cancelled. Running on IO keeps the
        // reminder restore off the main thread, so app startup is not blocked.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Catching here keeps any failure from reaching the coroutine's default exception
            // handler, which would otherwise crash the process.
            try {
                Erinnerungen.allesNeuStellen(anwendung)
            } catch (_: Throwable) {
                // Fehler beim Wiederherstellen werden bewusst ignoriert.
            }
            // Dem gespeicherten Kinoraum wieder beitreten; ohne Name oder Code tut joinRoom nichts.
            val einstellungen = UiSettingsRepository(anwendung)
            DeviceCinema.joinRoom(anwendung, einstellungen.roomName.first(), einstellungen.roomCode.first())
        }
    }

    /**
     * Bildlader mit einem Speicher-Cache, dessen Größe das Speicherbudget
     * des Geräts vorgibt.
     */
    override fun newImageLoader(): ImageLoader {
        val anwendung = this
        return ImageLoader.Builder(this)
            .memoryCache {
                // The cache limit is given in bytes, and MemoryBudget computes it for this device.
                MemoryCache.Builder(anwendung)
                    .maxSizeBytes(MemoryBudget.bilderCacheBytes(anwendung))
                    .build()
            }
            .build()
    }
}
