/*
 * Late system, last in the frame: lets every scene object that got input this frame settle it.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase

class ResolveInputSystem : SystemBase() {
  override fun execute() {
    getScene().resolveInput()
  }
}
