/*
 * Loads a native library on behalf of a feature; the activity or service hands itself to the
 * features as their loader.
 */
package com.meta.spatial.core

interface LibraryLoader {
  fun loadLibrary(name: String)
}
