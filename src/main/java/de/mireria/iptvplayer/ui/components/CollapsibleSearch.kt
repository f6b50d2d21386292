/*
 * The search in a screen's header: a search symbol that opens into a one-line text field. The
 * query lives with the caller; the keyboard's search action submits it, the field reports its focus
 * to the caller, and an empty field closes again when it loses focus. An open phone search
 * (HandySucheTracker) opens the field and focuses it: the phone types into it through the system's
 * input method, as any keyboard does.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.ui.theme.LocalFokusFarbe
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady
import de.mireria.iptvplayer.util.HandySucheTracker

@Composable
fun CollapsibleSearch(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onSearchSubmit: () -> Unit = {},
    onFocusChange: (Boolean) -> Unit = {},
) {
    // A query that is already set keeps the field open, e.g. after returning to the screen.
    var offen by rememberSaveable { mutableStateOf(searchQuery.isNotEmpty()) }
    val handySuche by HandySucheTracker.offen.collectAsState()
    if (!offen && !handySuche) {
        IconButton(
            onClick = { offen = true },
            modifier = modifier.fokusRahmen(CircleShape, LocalFokusFarbe.current),
        ) {
            Icon(Icons.Filled.Search, contentDescription = "Suchen")
        }
        return
    }
    val feld = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestFocusWhenReady(feld) }
    LaunchedEffect(handySuche) {
        if (handySuche) { offen = true; requestFocusWhenReady(feld) }
    }
    var hatteFokus by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = modifier
            .width(280.dp)
            .focusRequester(feld)
            .onFocusChanged {
                if (hatteFokus && !it.isFocused && searchQuery.isEmpty()) offen = false
                hatteFokus = it.isFocused
                onFocusChange(it.isFocused)
            },
        placeholder = { Text("Suchen") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearchSubmit() }),
    )
}
