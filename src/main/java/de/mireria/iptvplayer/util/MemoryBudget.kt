/*
 * The app's memory budget for images: Coil's memory cache gets a share of the heap this device
 * grants an app (less on low-RAM devices). The "Speicher" page shows it next to the live figures.
 */
package de.mireria.iptvplayer.util

import android.app.ActivityManager
import android.content.Context

object MemoryBudget {
    private const val MB = 1024 * 1024

    /** Ein Sechstel der Heap-Klasse, auf Geräten mit wenig RAM ein Zehntel. */
    fun bilderCacheBytes(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val anteil = if (am.isLowRamDevice) 10 else 6
        return am.memoryClass * MB / anteil
    }
}
