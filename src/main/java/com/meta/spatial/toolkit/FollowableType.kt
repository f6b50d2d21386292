/*
 * How a Followable turns toward its target: fully (FACE) or only about the vertical axis (PIVOT_Y).
 */
package com.meta.spatial.toolkit

enum class FollowableType {
  FACE,
  PIVOT_Y,
}
