/*
 * The pages that talk to the developer's support service, and what the app keeps from it: "Version &
 * Update" shows the installed version and asks the service for a newer one; "Problem melden" sends
 * a report with device data. Support gives the installed version, the device id the replies go to
 * and whether the service's version is newer.
 */
package de.mireria.iptvplayer.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import kotlinx.coroutines.launch

/** Was die App vom Dienst braucht: die eigene Version, die Gerätekennung und ob ein Update neuer ist. */
object Support {
    fun version(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** Die neueste Version beim Dienst, wenn sie neuer ist als die installierte; sonst null. */
    suspend fun neueresUpdate(context: Context): SupportApi.Update? =
        SupportApi.neuesteVersion().takeIf { istNeuer(it.version, version(context)) }

    /** Vergleicht die Zahlen vor dem Zusatz ("3.75.3-solo" → 3, 75, 3) der Reihe nach. */
    fun istNeuer(angebot: String, eigene: String): Boolean {
        fun zahlen(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val a = zahlen(angebot)
        val e = zahlen(eigene)
        for (i in 0 until maxOf(a.size, e.size)) {
            val unterschied = a.getOrElse(i) { 0 } - e.getOrElse(i) { 0 }
            if (unterschied != 0) return unterschied > 0
        }
        return false
    }

    @SuppressLint("HardwareIds")
    fun geraeteKennung(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.MODEL
}

/**
 * Version & Update: die installierte [version] und die Suche nach einer neueren; [pruefen] fragt
 * den Dienst und bietet ein neueres Update an (der Dialog dazu steht im Navigationsgraphen).
 */
@Composable
fun VersionScreen(version: String, pruefen: suspend () -> SupportApi.Update?) {
    val scope = rememberCoroutineScope()
    val fokus = rememberAnfangsFokus()
    var status by remember { mutableStateOf<String?>(null) }
    EinstellungsSeite("Version & Update") {
        EinstellungsLink(titel = "Version", onClick = {}, wert = version)
        EinstellungsLink(
            titel = "Nach Update suchen",
            onClick = {
                status = "Suche …"
                scope.launch {
                    status = try {
                        pruefen()?.let { "Version ${it.version} ist da" } ?: "Aktuell – keine neuere Version"
                    } catch (e: Exception) {
                        "Update-Dienst nicht erreichbar: ${e.message}"
                    }
                }
            },
            modifier = Modifier.focusRequester(fokus),
            hinweis = status,
        )
    }
}

/**
 * Problem melden: ein Text an Jonas, mit Gerätedaten; [geraet] ist die Kennung, an die seine Antwort
 * geht (sie kommt später als Dialog), [version] die App-Version.
 */
@Composable
fun FeedbackScreen(geraet: String, version: String) {
    val scope = rememberCoroutineScope()
    val fokus = rememberAnfangsFokus()
    var text by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    EinstellungsSeite("Problem melden") {
        Text(
            "Was ist passiert? Der Bericht geht mit Gerät, Android- und App-Version an Jonas. Seine Antwort erscheint hier in der App.",
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().height(160.dp).focusRequester(fokus),
            label = { Text("Beschreibung") },
        )
        TvKnopf(
            onClick = {
                val bericht = text
                status = "Wird gesendet …"
                scope.launch {
                    status = try {
                        SupportApi.berichtSenden(geraet, bericht, geraeteDaten(version))
                        text = ""
                        "Bericht gesendet – danke!"
                    } catch (e: Exception) {
                        "Senden fehlgeschlagen: ${e.message}"
                    }
                }
            },
            enabled = text.isNotBlank(),
        ) {
            Text("Bericht senden")
        }
        status?.let { Text(it, color = AccentGold, style = MaterialTheme.typography.bodyMedium) }
    }
}

private fun geraeteDaten(version: String): Map<String, String> = mapOf(
    "hersteller" to Build.MANUFACTURER,
    "modell" to Build.MODEL,
    "android" to Build.VERSION.RELEASE,
    "sdk" to Build.VERSION.SDK_INT.toString(),
    "app" to version,
)
