/*
 * Records a live stream into a file in the app's cache while live is paused, so playback can go on
 * from the pause point. The copy runs on IO in the caller's scope until beenden, which stops it
 * and deletes the file.
 */
package de.mireria.iptvplayer.data.timeshift

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimeshiftAufnahme(context: Context, url: String, scope: CoroutineScope) {

    /** Die mitgeschnittenen Bytes des Live-Stroms. */
    val datei: File = File.createTempFile("timeshift", ".ts", context.cacheDir)

    @Volatile
    private var verbindung: HttpURLConnection? = null

    private val kopie = scope.launch(Dispatchers.IO) {
        runCatching {
            val v = URL(url).openConnection() as HttpURLConnection
            verbindung = v
            v.connectTimeout = 15_000
            v.readTimeout = 20_000
            v.inputStream.use { ein ->
                datei.outputStream().use { aus ->
                    val puffer = ByteArray(64 * 1024)
                    while (isActive) {
                        val n = ein.read(puffer)
                        if (n < 0) break
                        aus.write(puffer, 0, n)
                        aus.flush()
                    }
                }
            }
        }
    }

    fun beenden() {
        kopie.cancel()
        verbindung?.disconnect()
        datei.delete()
    }
}
