/*
 * Keep marker for code shrinkers, like DoNotStrip, for declarations reached by reflection from any
 * side (component registry, recycler, test sync).
 */
package com.meta.spatial.core

annotation class DoNotStripAny
