/*
 * The three groups registered systems run in, in this order each frame.
 */
package com.meta.spatial.core

enum class PriorityGroup {
  EARLY,
  NORMAL,
  LATE,
}
