/*
 * Build constants of the SDK module. DEBUG turns on tracing, the off-main-thread component checks
 * and the old-component warnings; COMPONENTCACHE_LEVEL 2 or more enables cached component reads.
 */
package com.meta.spatial.core

object BuildConfig {
  const val DEBUG: Boolean = false
  const val COMPONENTCACHE_LEVEL: Int = 0
}
