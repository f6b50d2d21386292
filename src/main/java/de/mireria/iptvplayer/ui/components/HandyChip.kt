/*
 * The chip in the category header that starts the phone search (typing the search on a phone);
 * compact it shows only the phone symbol.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun HandyChip(kompakt: Boolean, onClick: () -> Unit) {
    AssistChip(
        onClick = onClick,
        label = { if (!kompakt) Text("Mit dem Handy suchen") },
        leadingIcon = { Icon(Icons.Filled.PhoneAndroid, contentDescription = "Handy-Suche") },
    )
}
