/*
 * A system that also runs lateExecute each frame, after every sorted system's execute.
 */
package com.meta.spatial.core

abstract class SystemBaseWithLateExecute : SystemBase() {
  abstract fun lateExecute()
}
