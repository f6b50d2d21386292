package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Encapsulates the state of the last input update, including interaction state and highlight
 * position.
 */
internal data class InputResult(
  /** The interaction state. */
  val interactionState: HandleInteractionState,
  /** Absolute world position where the highlight should be rendered, if any. */
  val highlightPos: Vector3?,
  /** The input source currently holding focus, if any. */
  val focusedInputSource: Entity?,
)
