/*
 * Keeps a map of named Closeables that close() shuts down before calling onCleared. The coroutine
 * scope lives in that map under a fixed key, so closing the ViewModel also closes the scope; if a
 * supplied map already holds that key, its entry becomes the scope.
 */
package com.meta.spatial.toolkit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

/**
 * ViewModel for managing coroutines. The ViewModel is attached to an instance of
 * [SpatialViewModelOwner]; every coroutine launched in its scope is cancelled when the ViewModel is
 * closed.
 */
public abstract class SpatialViewModel(
    private val closeables: ConcurrentHashMap<String, Closeable> = ConcurrentHashMap()
) : Closeable {

  /**
   * [CoroutineScope] tied to this [SpatialViewModel]. This scope will be canceled when the
   * SpatialViewModel is closed.
   */
  protected val viewModelScope: CoroutineScope =
      closeables.getOrPut(VIEW_MODEL_SCOPE_KEY) {
        // SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate
        // runs work on the main thread without redispatching when already there.
        CloseableScope(SupervisorJob() + Dispatchers.Main.immediate)
      } as CoroutineScope

  override fun close() {
    closeables.values.forEach { it.close() }
    onCleared()
  }

  /** Called after all closeables of this ViewModel have been closed. */
  internal open fun onCleared() = Unit

  companion object {
    private const val VIEW_MODEL_SCOPE_KEY = "com.meta.spatial.viewmodelscope"
  }
}
