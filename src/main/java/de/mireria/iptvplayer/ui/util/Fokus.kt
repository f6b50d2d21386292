/*
 * Focus helpers for remote control: the initial focus of a page (rememberAnfangsFokus), a focus
 * request that waits until its target is laid out (requestFocusWhenReady, e.g. a row of a lazy
 * list that appears a frame later), and the focus restore after the app comes back.
 */
package de.mireria.iptvplayer.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/** So viele Bilder wartet eine Fokus-Anfrage höchstens auf ihr Ziel. */
private const val FOKUS_VERSUCHE = 30

/**
 * Ein FocusRequester, den die Seite an ihren ersten Eintrag hängt: der bekommt den Fokus, sobald
 * die Seite steht.
 */
@Composable
fun rememberAnfangsFokus(): FocusRequester {
    val fokus = remember { FocusRequester() }
    LaunchedEffect(fokus) { requestFocusWhenReady(fokus) }
    return fokus
}

/**
 * Fordert den Fokus an, sobald ein Element den Requester trägt: nach dem nächsten Bild, und bis
 * dahin je Bild neu. Ein Requester, der nie angehängt wird, gibt nach [FOKUS_VERSUCHE] Bildern auf.
 */
suspend fun requestFocusWhenReady(focusRequester: FocusRequester) {
    repeat(FOKUS_VERSUCHE) {
        withFrameNanos { }
        if (runCatching { focusRequester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return
    }
}

/**
 * Kommt die App zurück (ON_RESUME, auch nach dem Aufwachen aus dem Standby), springt die Liste an
 * den Anfang und der oberste Eintrag bekommt wieder den Fokus. Das erste ON_RESUME beim Öffnen
 * zählt nicht: dort setzt die Seite ihren Fokus selbst.
 */
@Composable
fun RestoreOnResumeOrWake(focusRequester: FocusRequester, onScrollToStart: suspend () -> Unit) {
    val eigentuemer = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val scrollen = rememberUpdatedState(onScrollToStart)
    DisposableEffect(eigentuemer) {
        var erstes = true
        val beobachter = LifecycleEventObserver { _, ereignis ->
            if (ereignis == Lifecycle.Event.ON_RESUME) {
                if (erstes) {
                    erstes = false
                } else {
                    scope.launch {
                        scrollen.value()
                        requestFocusWhenReady(focusRequester)
                    }
                }
            }
        }
        eigentuemer.lifecycle.addObserver(beobachter)
        onDispose { eigentuemer.lifecycle.removeObserver(beobachter) }
    }
}
