/*
 * DisposableEffect result that removes the given observer from the owner's lifecycle when the
 * effect is disposed, so the observer does not outlive the composition.
 */
package de.mireria.iptvplayer.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

 public class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult { public override fun dispose(): Unit {
    lifecycleOwner.lifecycle.removeObserver(observer)
  } }
