/*
 * What a pointer interaction means; id is the code in PointerEvent.semanticType.
 */
package com.meta.spatial.runtime

enum class SemanticType(val id: Int) {
  Unknown(0),
  Select(1),
  Grab(2),
  Scroll(3),
}
