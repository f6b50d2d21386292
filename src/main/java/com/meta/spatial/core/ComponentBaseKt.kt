/*
 * Holds the global component-cache switch and a scoped helper that recycles the components
 * gathered in a block after the block returns its result.
 */
package com.meta.spatial.core

// Enabled when the build's component cache level is 2 or higher.
var CB_EnableCaching: Boolean = BuildConfig.COMPONENTCACHE_LEVEL >= 2

inline fun <T> recycler(func: ComponentRecyler.() -> T): T {
  val recycler = ComponentRecyler()
  val x = recycler.func()
  recycler.recycleAll()
  return x
}
