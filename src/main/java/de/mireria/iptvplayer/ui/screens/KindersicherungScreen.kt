/*
 * The parental-lock page. Without a PIN it sets one and shows the recovery code once, which the
 * repository stores as a hash beside the PIN. With a PIN set, the lock is switched off only with
 * the right PIN, or, when the PIN is forgotten, with the recovery code. A wrong PIN or code is
 * refused with a message and changes nothing.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.AccentGold
import de.mireria.iptvplayer.ui.theme.TextSecondary
import de.mireria.iptvplayer.ui.util.rememberAnfangsFokus
import java.security.SecureRandom
import kotlinx.coroutines.launch

/** Kindersicherung: PIN setzen, mit PIN oder Wiederherstellungscode ausschalten. */
@Composable
fun KindersicherungScreen(einstellungen: UiSettingsRepository) {
    // Until the stored hash arrives the initial null shows the set-PIN branch; afterwards null
    // means no PIN is set.
    val pinHash by einstellungen.parentalPinHash.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val fokus = rememberAnfangsFokus()
    // One PIN draft serves both branches, and every button press clears it.
    var pin by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var meldung by remember { mutableStateOf<String?>(null) }
    // The new recovery code lives only in this page's state, so it is shown until the lock is
    // switched off or the page leaves composition.
    var neuerCode by remember { mutableStateOf<String?>(null) }

    EinstellungsSeite("Kindersicherung") {
        if (pinHash == null) {
            Text(
                "Eine PIN aus mindestens vier Ziffern. Dazu gibt es einen Wiederherstellungscode für den Fall, dass die PIN vergessen ist.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // PinFeld keeps at most eight digits and the button needs at least four, so a PIN has
            // four to eight digits.
            PinFeld(pin, "Neue PIN", Modifier.focusRequester(fokus)) { pin = it }
            // The code is generated and the PIN copied before the field is cleared, because the
            // coroutine runs later and would otherwise read the emptied field.
            TvKnopf(
                onClick = {
                    val neu = wiederherstellungsCode()
                    val gewaehlt = pin
                    pin = ""
                    scope.launch {
                        einstellungen.setParentalPin(gewaehlt, neu)
                        // The code is set only after saving returns; it becomes visible once the
                        // hash flow emits a non-null value and the page switches to the other
                        // branch.
                        neuerCode = neu
                        meldung = "Kindersicherung ist an"
                    }
                },
                enabled = pin.length >= 4,
            ) {
                Text("Kindersicherung einschalten")
            }
        } else {
            neuerCode?.let {
                Text("Wiederherstellungscode: $it – bitte aufschreiben", color = AccentGold, style = MaterialTheme.typography.titleMedium)
            }
            PinFeld(pin, "PIN", Modifier.focusRequester(fokus)) { pin = it }
            TvKnopf(
                onClick = {
                    val eingabe = pin
                    pin = ""
                    scope.launch {
                        // The input was copied before clearing, so the check sees what was typed
                        // even though the field is already empty; on a match the shown code is
                        // dropped as well.
                        if (einstellungen.matchesParentalPin(eingabe)) {
                            einstellungen.clearParentalPin()
                            neuerCode = null
                            meldung = "Kindersicherung ist aus"
                        } else {
                            meldung = "Falsche PIN"
                        }
                    }
                },
                enabled = pin.isNotEmpty(),
            ) {
                Text("Ausschalten")
            }
            // Unlike the PIN field this one neither filters nor masks its input.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                label = { Text("Wiederherstellungscode") },
                singleLine = true,
            )
            TvKnopf(
                onClick = {
                    val eingabe = code
                    code = ""
                    scope.launch {
                        // The typed code goes to the repository unchanged; no trimming or case
                        // change happens here.
                        if (einstellungen.matchesRecoveryCode(eingabe)) {
                            einstellungen.clearParentalPin()
                            neuerCode = null
                            meldung = "Kindersicherung ist aus – jetzt eine neue PIN wählen"
                        } else {
                            meldung = "Falscher Wiederherstellungscode"
                        }
                    }
                },
                enabled = code.isNotBlank(),
            ) {
                Text("PIN vergessen")
            }
        }
        // The message sits outside both branches, so it survives the switch, for example
        // "Kindersicherung ist aus" stays visible on the newly shown set-PIN form.
        meldung?.let { Text(it, color = AccentGold, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun PinFeld(wert: String, titel: String, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = wert,
        onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
        modifier = modifier.fillMaxWidth(),
        label = { Text(titel) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/** Acht Zeichen aus Großbuchstaben und Ziffern (ohne leicht verwechselbare). */
private fun wiederherstellungsCode(): String {
    // 32 characters drawn uniformly and with repetition, eight times, give 32^8 = 2^40 possible
    // codes.
    val zeichen = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val zufall = SecureRandom()
    return (1..8).map { zeichen[zufall.nextInt(zeichen.length)] }.joinToString("")
}
