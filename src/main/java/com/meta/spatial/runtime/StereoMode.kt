/*
 * How a panel's content holds the two eyes' images. The ordinal is the code the engine receives.
 */
package com.meta.spatial.runtime

enum class StereoMode {
  /** One image for both eyes. */
  None,
  /** Left eye in the left half, right eye in the right half. */
  LeftRight,
  /** Left eye in the upper half, right eye in the lower half. */
  UpDown,
}
