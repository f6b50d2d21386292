/*
 * Kinds of pointer event the interaction engine reports; id is the code in PointerEvent.type.
 */
package com.meta.spatial.runtime

enum class PointerEventType(val id: Int) {
  Hover(0),
  Unhover(1),
  Select(2),
  Unselect(3),
  Move(4),
  Cancel(5),
}
