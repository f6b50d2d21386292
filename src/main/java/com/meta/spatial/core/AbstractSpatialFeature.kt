/*
 * Base for features that load native libraries: the loader handed over in onAttach loads them,
 * System.loadLibrary before that.
 */
package com.meta.spatial.core

abstract class AbstractSpatialFeature : SpatialFeature {
  private var libraryLoader: LibraryLoader? = null

  override fun onAttach(libraryLoader: LibraryLoader) {
    this.libraryLoader = libraryLoader
  }

  override fun loadLibrary(libName: String) {
    val loader = libraryLoader
    if (loader != null) loader.loadLibrary(libName) else System.loadLibrary(libName)
  }
}
