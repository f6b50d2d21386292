/*
 * The pages that talk to the developer's support service, and what the app keeps from it: "Version &
 * Update" shows the installed version and asks the service for a newer one; "Problem melden" sends
 * a report with device data. Support holds the update on offer and the next unread reply, which the
 * navigation graph shows as dialogs, and its abrufen fetches replies, messages and the update.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.net.Nachricht
import de.mireria.iptvplayer.data.net.SupportApi
import de.mireria.iptvplayer.ui.components.EinstellungsLink
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Was der Dienst anbietet: ein neueres Update und die nächste ungelesene Antwort auf einen Bericht. */
object Support {
    val update = MutableStateFlow<SupportApi.Update?>(null)
    val antwort = MutableStateFlow<Nachricht?>(null)

    fun version(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** Fragt nach einer neueren Version; ist eine da, steht sie in [update]. Liefert den Status-Text. */
    suspend fun updatePruefen(context: Context): String {
        val eigene = version(context)
        val neueste = SupportApi.neuesteVersion()
        if (!istNeuer(neueste.version, eigene)) return "Aktuell – keine neuere Version"
        update.value = neueste
        return "Version ${neueste.version} ist da"
    }

    /** Holt die ungelesenen Antworten an dieses Gerät; die erste steht in [antwort]. */
    suspend fun antwortenAbrufen(context: Context) {
        if (antwort.value == null) antwort.value = SupportApi.antworten(geraeteKennung(context)).firstOrNull()
    }

    /** "Verstanden": die Antwort gilt beim Dienst als gelesen. */
    suspend fun antwortGelesen(nachricht: Nachricht) {
        antwort.value = null
        SupportApi.antwortGelesen(nachricht.id)
    }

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

/** Version & Update. */
@Composable
fun VersionScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fokus = rememberAnfangsFokus()
    var status by remember { mutableStateOf<String?>(null) }
    EinstellungsSeite("Version & Update") {
        EinstellungsLink(titel = "Version", onClick = {}, wert = Support.version(context))
        EinstellungsLink(
            titel = "Nach Update suchen",
            onClick = {
                status = "Suche …"
                scope.launch {
                    status = try {
                        Support.updatePruefen(context)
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

/** Problem melden: ein Text an Jonas, mit Gerätedaten. Seine Antwort kommt später als Dialog. */
@Composable
fun FeedbackScreen() {
    val context = LocalContext.current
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
                        SupportApi.berichtSenden(Support.geraeteKennung(context), bericht, geraeteDaten(context))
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

private fun geraeteDaten(context: Context): Map<String, String> = mapOf(
    "hersteller" to Build.MANUFACTURER,
    "modell" to Build.MODEL,
    "android" to Build.VERSION.RELEASE,
    "sdk" to Build.VERSION.SDK_INT.toString(),
    "app" to Support.version(context),
)
