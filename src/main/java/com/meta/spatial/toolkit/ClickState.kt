/*
 * Phases of a synthetic panel click driven through PanelClickState: none, pressed, released.
 */
package com.meta.spatial.toolkit

enum class ClickState {
  NONE,
  PRESS_DOWN,
  RELEASE,
}
