/*
 * A coroutine scope that can sit among a view model's closeables: closing it cancels its
 * coroutines.
 */
package com.meta.spatial.toolkit

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class CloseableScope(override val coroutineContext: CoroutineContext) : CoroutineScope, Closeable {
  override fun close() {
    coroutineContext.cancel()
  }
}
