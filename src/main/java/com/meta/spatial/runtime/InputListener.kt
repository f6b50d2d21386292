/*
 * Declares the input callbacks an entity can receive. Every method has a no-op default, so
 * implementers override only the events they need, and only onInput reports whether it consumed
 * the event.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/** Input Listener for an entity. */
interface InputListener {
  /** Called when the trigger is pressed for the input. Returns true if the input event is consumed. */
  fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // The default leaves the event unconsumed, so an implementation that ignores onInput never
    // swallows input.
    return false
  }

  /** Called when the trigger is pressed down for the input. */
  fun onClickDown(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  /** Called when the trigger is pressed and then released for the input. */
  fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  /**
   * Hover start and stop pass no hit information, only the receiving object and the input source.
   */
  fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {}

  fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {}

  /**
   * Called for other pointer events that are not explicitly covered by [onClickDown], [onClick],
   * [onInput] or [stopInput].
   */
  fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int,
  ) {}

  /** Called when the trigger is being stopped for the input. */
  fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {}
}
