/*
 * One event from the interaction engine: the input source entity, the event and semantic type
 * codes, the pointer type bits (hand in bits 0 and 1), the event id, where it hit and the scroll
 * amount.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

class PointerEvent(
    val source: Entity,
    val type: Int,
    val semanticType: Int,
    val pointerType: Int,
    val eventId: Long,
    val hitInfo: HitInfo,
    val scrollInfo: Vector2,
)
